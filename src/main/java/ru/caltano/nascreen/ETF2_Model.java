/*
 * Holds the state of one ETF2 test screen: the exam record, the per-test-type point counts, the
 * test status, the ear, and flags for which dialogs to show. It does no logic of its own apart
 * from routing the point count by test type. Fields marked volatile are the ones whose writes must
 * be seen by other threads; ETF2_SealControlHelper reads isDeviceNotFound from its background
 * thread. The other flags are plain fields.
 */
package ru.caltano.nascreen;

import ru.caltano.nascreen.db.ETF2Exam;

public class ETF2_Model {
    /**
     * Status of the test. It starts at NotStarted, and ETF2_SealControlHelper moves it to
     * SealControl once sealing has begun.
     */
    public enum ETF2Status{
        NotStarted,
        SealControl,
        BeforeTest,
        Testing,
        Finished,
        Stopped,
        ViewMode
    }

    /**
     * Selects which of the two point counters getPointsCount and setPointsCount use.
     */
    public enum ETF2_TestType {
        Positive,
        Negative,
    }

    /**
     * These three are volatile, so a write on one thread is seen by reads on another. Volatile
     * does not make a read-modify-write sequence atomic.
     */
    private volatile ETF2Exam examData;
    private volatile int pointsCountPos;
    private volatile int pointsCountNeg;

    /**
     * This is true from the start, so the initial settings dialog is shown until something clears
     * the flag.
     */
    private boolean showInitDialog = true;
    private boolean showSealErrorDialog = false;
    private boolean showBackBtnDialog = false;
    /**
     * It stays -1 until setEar is called.
     */
    private int ear = -1;
    private volatile ETF2Status status = ETF2Status.NotStarted;
    private boolean isUIInited = false;
    private String patientName = "";
    private String testDescription = "";
    private boolean isExamSaved = false;
    private boolean isVisibleStatusInSealErrorDialog = false;
    private String sealErrorStateMessage = "";
    /**
     * Volatile because ETF2_SealControlHelper.runSeal polls it from its own thread between device
     * steps.
     */
    private volatile boolean isDeviceNotFound = false;
    private boolean isPrintingRequired = false;

    public boolean isShowInitSettingsDialog() {
        return showInitDialog;
    }

    public void setShowInitDialog(boolean showInitDialog) {
        this.showInitDialog = showInitDialog;
    }

    public boolean isShowSealErrorDialog() {
        return showSealErrorDialog;
    }

    public void setShowSealErrorDialog(boolean showSealErrorDialog) {
        this.showSealErrorDialog = showSealErrorDialog;
    }

    public ETF2Exam getExamData() {
        return examData;
    }

    public void setExamData(ETF2Exam examData) {
        this.examData = examData;
    }

    public int getEar() {
        return ear;
    }

    public void setEar(int ear) {
        this.ear = ear;
    }

    public ETF2Status getStatus() {
        return status;
    }

    public void setStatus(ETF2Status status) {
        this.status = status;
    }

    public boolean isUIInited() {
        return isUIInited;
    }

    public void setUIInited (boolean UIInited) {
        isUIInited = UIInited;
    }

    /**
     * The two ifs are independent, and out starts at 0. A null testType therefore returns 0 and
     * matches neither branch.
     */
    public int getPointsCount(ETF2_TestType testType)
    {
        int out = 0;
        if( testType  ==  ETF2_TestType.Positive)
        {
           out = pointsCountPos;
        }
        if( testType  ==  ETF2_TestType.Negative)
        {
           out = pointsCountNeg;
        }
        return out;
    }

    /**
     * A null testType matches neither branch, so the call changes nothing and raises no error.
     */
    public void setPointsCount(int pointsCount, ETF2_TestType testType) {
        if( testType  ==  ETF2_TestType.Positive)
        {
           pointsCountPos = pointsCount;
        }
        if( testType  ==  ETF2_TestType.Negative)
        {
           pointsCountNeg = pointsCount;
        }
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getTestDescription() {
        return testDescription;
    }

    public void setTestDescription(String testDescription) {
        this.testDescription = testDescription;
    }

    public boolean isExamSaved() {
        return isExamSaved;
    }

    public void setExamSaved(boolean examSaved) {
        isExamSaved = examSaved;
    }

    public boolean isVisibleStatusInSealErrorDialog() {
        return isVisibleStatusInSealErrorDialog;
    }

    public void setVisibleStatusInSealErrorDialog(boolean visibleStatusInSealErrorDialog) {
        isVisibleStatusInSealErrorDialog = visibleStatusInSealErrorDialog;
    }

    public String getSealErrorStateMessage() {
        return sealErrorStateMessage;
    }

    public void setSealErrorStateMessage(String sealErrorStateMessage) {
        this.sealErrorStateMessage = sealErrorStateMessage;
    }

    public boolean isDeviceNotFound() {
        return isDeviceNotFound;
    }

    public void setDeviceNotFound(boolean deviceNotFound) {
        isDeviceNotFound = deviceNotFound;
    }

    public boolean isShowBackBtnDialog() {
        return showBackBtnDialog;
    }

    public void setShowBackBtnDialog(boolean showBackBtnDialog) {
        this.showBackBtnDialog = showBackBtnDialog;
    }

    public boolean isPrintingRequired() {
        return isPrintingRequired;
    }

    public void setPrintingRequired(boolean printingRequired) {
        isPrintingRequired = printingRequired;
    }
}
