// Stand-in for android.test.AndroidTestCase, which the JVM test class path lacks: a plain JUnit
// TestCase with nothing more, as TestFilters needs nothing more. Abstract, so test runners do
// not take it for a test class of its own.
package android.test;

import junit.framework.TestCase;

public abstract class AndroidTestCase extends TestCase {
}
