/*
 * Holds one ABR calibration record: a name, left and right serial numbers, and eight integer
 * coefficients chosen by coefficient type, stimulus and ear. Records are stored as JSON text files
 * in one calibration folder, whose location depends on the device name. GetABRCalibrationTemplates
 * reads the folder oldest file first and numbers the records from 1; that number becomes id and
 * templateId. saveTemplate writes a file named from the name and serial numbers. removeTemplate
 * finds its file by numbering the folder again, so it relies on the listing being unchanged since
 * the load. One constructor reads from default shared preferences instead.
 */
package ru.caltano.nascreen.prefs;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.caltano.nascreen.App;

public class ABRCalibrationTemplate {
	public static final String NAME_KEY = "name";
	public static final String SERIAL_NUMBER_LEFT_KEY = "serial_number_left";
	public static final String SERIAL_NUMBER_RIGHT_KEY = "serial_number_right";
	public static final String LEFT_CLICK_SPL_KEY = "left_click_SPL";
	public static final String RIGHT_CLICK_SPL_KEY = "right_click_SPL";
	public static final String LEFT_WBCHIRP_SPL_KEY = "left_WBChirp_SPL";
	public static final String RIGHT_WBCHIRP_SPL_KEY = "right_WBChirp_SPL";
	public static final String LEFT_CLICK_HL_KEY = "left_click_HL";
	public static final String RIGHT_CLICK_HL_KEY = "right_click_HL";
	public static final String LEFT_WBCHIRP_HL_KEY = "left_WBChirp_HL";
	public static final String RIGHT_WBCHIRP_HL_KEY = "right_WBChirp_HL";
	private static final String LOG_TAG = "ABRCalibrationTemplate";
	private static final String ABRCalibrationTemplateString = "ABRCalibration";
	/**
	 * Same form as templateId for id 0. Files loaded from the folder are numbered from 1, so none
	 * of them gets this id.
	 */
	public static final String DEFAULT_TEMPLATE_ID = ABRCalibrationTemplateString+"_template"+0;
  public enum EarSide
  {
  	Left,
  	Right,
  }
  public enum CoeffType
  {
    SPL,
    HL,
  }

  public enum StimulusType
  {
    Click,
    Chirp,
  }
  private String name;
  public String getName() { return name; }
  private String SerialNumber_Left;
  private String SerialNumber_Right;
  /**
   * Builds a new two-element list, left then right. Either element is null when no serial number
   * was set or read.
   */
  public ArrayList<String> getSerialNumbers()
  {
    ArrayList<String> sns = new ArrayList<String>();
    sns.add(SerialNumber_Left);
    sns.add(SerialNumber_Right);
    return sns;
  }

  /**
   * Set only by the two numeric constructors; a template read from shared preferences keeps 0.
   */
  private long id;
  public long getId() { return id; }
  public  void setName(String name)
  {
  	this.name = name;
  }
  public void setSerialNumbers(String sn_left, String sn_right)
  {
  	this.SerialNumber_Left = sn_left;
  	this.SerialNumber_Right = sn_right;
  }

  /**
   * Three nested switches select one of the eight fields; for example, HL, Chirp, Right gives
   * right_WBChirp_HL. A field never set or read is 0, and a null argument makes its switch throw
   * NullPointerException.
   */
  public int getCoefficient(CoeffType t, StimulusType s, EarSide ear)
  {
    int result = 0;
    switch (t) {
      case SPL: {
        switch (s) {
          case Click: {
            switch (ear) {
              case Left:
                result = left_click_SPL;
                break;
              case Right:
                result = right_click_SPL;
                break;
            }
            break;
          }
          case Chirp: {
            switch (ear) {
              case Left:
                result = left_WBChirp_SPL;
                break;
              case Right:
                result = right_WBChirp_SPL;
                break;
            }
            break;
          }
        }
        break;
      }
      case HL: {
        switch (s) {
          case Click: {
            switch (ear) {
              case Left:
                result = left_click_HL;
                break;
              case Right:
                result = right_click_HL;
                break;
            }
            break;
          }
          case Chirp: {
            switch (ear) {
              case Left:
                result = left_WBChirp_HL;
                break;
              case Right:
                result = right_WBChirp_HL;
                break;
            }
            break;
          }
        }
        break;
      }
    }

    return result;
  }

  /**
   * Writes the same field that getCoefficient reads for these three arguments, so the two mappings
   * must be changed together.
   */
  public void setCoefficient(CoeffType t, StimulusType s, EarSide ear, int value)
  {
    switch (t) {
      case SPL: {
        switch (s) {
          case Click: {
            switch (ear) {
              case Left:
                left_click_SPL = value;
                break;
              case Right:
                right_click_SPL = value;
                break;
            }
            break;
          }
          case Chirp: {
            switch (ear) {
              case Left:
                left_WBChirp_SPL = value;
                break;
              case Right:
                right_WBChirp_SPL = value;
                break;
            }
            break;
          }
        }
        break;
      }
      case HL: {
        switch (s) {
          case Click: {
            switch (ear) {
              case Left:
                left_click_HL = value;
                break;
              case Right:
                right_click_HL = value;
                break;
            }
            break;
          }
          case Chirp: {
            switch (ear) {
              case Left:
                left_WBChirp_HL = value;
                break;
              case Right:
                right_WBChirp_HL = value;
                break;
            }
            break;
          }
        }
        break;
      }
    }
  }

	/**
	 * Only the SPL values have their own accessors; the HL values are reached through
	 * getCoefficient and setCoefficient.
	 */
	public int getLeftClickSPL() { return left_click_SPL; }
	public void setLeftClickSPL(int leftClickSPL) { left_click_SPL = leftClickSPL; }

	public int getRightClickSPL() { return right_click_SPL; }
	public void setRightClickSPL(int rightClickSPL) { right_click_SPL = rightClickSPL; }

	public int getLeftWBChirpSPL() { return left_WBChirp_SPL; }
	public void setLeftWBChirpSPL(int leftWBChirpSPL) { left_WBChirp_SPL = leftWBChirpSPL; }

	public int getRightWBChirpSPL() { return right_WBChirp_SPL; }
	public void setRightWBChirpSPL(int rightWBChirpSPL) { right_WBChirp_SPL = rightWBChirpSPL; }

	private int left_click_SPL;
	private int right_click_SPL;
	private int left_WBChirp_SPL;
	private int right_WBChirp_SPL;
  private int left_click_HL;
  private int right_click_HL;
  private int left_WBChirp_HL;
  private int right_WBChirp_HL;
	/**
	 * For the numeric constructors this is ABRCalibration_template followed by the id, for example
	 * ABRCalibration_template3 for id 3. The shared-preferences constructor stores its key here
	 * unchanged.
	 */
	public final String templateId;
	/**
	 * Age of the file removeTemplate deleted, given back to the file saveTemplate writes next.
	 */
	private long fileAge;

	/**
	 * Serial numbers stay null until setSerialNumbers is called. fileAge stays 0, so a first
	 * saveTemplate keeps the new file's own modification time.
	 */
	public ABRCalibrationTemplate(long tid, String name, int left_click_SPL, int right_click_SPL, int left_WBChirp_SPL, int right_WBChirp_SPL,
                                int left_click_HL, int right_click_HL, int left_WBChirp_HL, int right_WBChirp_HL
                                )
	{
		this.id = tid;
		this.templateId = ABRCalibrationTemplateString+"_template"+tid;
		this.name = name;
		this.left_click_SPL = left_click_SPL;
		this.right_click_SPL = right_click_SPL;
		this.left_WBChirp_SPL = left_WBChirp_SPL;
		this.right_WBChirp_SPL = right_WBChirp_SPL;
    this.left_click_HL = left_click_HL;
    this.right_click_HL = right_click_HL;
    this.left_WBChirp_HL = left_WBChirp_HL;
    this.right_WBChirp_HL = right_WBChirp_HL;
	}

	/**
	 * Reads the JSON object stored under key in default shared preferences. If the stored text
	 * does not parse, the catch is silent and every field keeps its default; id stays 0 in any
	 * case.
	 */
	public ABRCalibrationTemplate(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		templateId = key;
		try {
			JSONObject current = new JSONObject(prefs.getString(key, ""));
			// Each field is read only when its key is present. A value that cannot be read as the
			// needed type throws, which ends the reading and keeps only the fields read before it.
			if(current.has(NAME_KEY))
				this.name = current.getString(NAME_KEY);
			if(current.has(SERIAL_NUMBER_LEFT_KEY))
				this.SerialNumber_Left = current.getString(SERIAL_NUMBER_LEFT_KEY);
			if(current.has(SERIAL_NUMBER_RIGHT_KEY))
				this.SerialNumber_Right = current.getString(SERIAL_NUMBER_RIGHT_KEY);
			if(current.has(LEFT_CLICK_SPL_KEY))
				this.left_click_SPL = current.getInt(LEFT_CLICK_SPL_KEY);
			if(current.has(RIGHT_CLICK_SPL_KEY))
				this.right_click_SPL = current.getInt(RIGHT_CLICK_SPL_KEY);
			if(current.has(LEFT_WBCHIRP_SPL_KEY))
				this.left_WBChirp_SPL = current.getInt(LEFT_WBCHIRP_SPL_KEY);
			if(current.has(RIGHT_WBCHIRP_SPL_KEY))
				this.right_WBChirp_SPL = current.getInt(RIGHT_WBCHIRP_SPL_KEY);
      if(current.has(LEFT_CLICK_HL_KEY))
        this.left_click_HL = current.getInt(LEFT_CLICK_HL_KEY);
      if(current.has(RIGHT_CLICK_HL_KEY))
        this.right_click_HL = current.getInt(RIGHT_CLICK_HL_KEY);
      if(current.has(LEFT_WBCHIRP_HL_KEY))
        this.left_WBChirp_HL = current.getInt(LEFT_WBCHIRP_HL_KEY);
      if(current.has(RIGHT_WBCHIRP_HL_KEY))
        this.right_WBChirp_HL = current.getInt(RIGHT_WBCHIRP_HL_KEY);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Reads the same keys as the shared-preferences constructor, from an already parsed object,
	 * with the same partial result on a bad value. The id decides templateId.
	 */
	public ABRCalibrationTemplate(long id, JSONObject current) {
		this.id = id;
		this.templateId = ABRCalibrationTemplateString+"_template"+id;
		try {
			if(current.has(NAME_KEY))
				this.name = current.getString(NAME_KEY);
			if(current.has(SERIAL_NUMBER_LEFT_KEY))
				this.SerialNumber_Left = current.getString(SERIAL_NUMBER_LEFT_KEY);
			if(current.has(SERIAL_NUMBER_RIGHT_KEY))
				this.SerialNumber_Right = current.getString(SERIAL_NUMBER_RIGHT_KEY);
			if(current.has(LEFT_CLICK_SPL_KEY))
				this.left_click_SPL = current.getInt(LEFT_CLICK_SPL_KEY);
			if(current.has(RIGHT_CLICK_SPL_KEY))
				this.right_click_SPL = current.getInt(RIGHT_CLICK_SPL_KEY);
			if(current.has(LEFT_WBCHIRP_SPL_KEY))
				this.left_WBChirp_SPL = current.getInt(LEFT_WBCHIRP_SPL_KEY);
			if(current.has(RIGHT_WBCHIRP_SPL_KEY))
				this.right_WBChirp_SPL = current.getInt(RIGHT_WBCHIRP_SPL_KEY);
      if(current.has(LEFT_CLICK_HL_KEY))
        this.left_click_HL = current.getInt(LEFT_CLICK_HL_KEY);
      if(current.has(RIGHT_CLICK_HL_KEY))
        this.right_click_HL = current.getInt(RIGHT_CLICK_HL_KEY);
      if(current.has(LEFT_WBCHIRP_HL_KEY))
        this.left_WBChirp_HL = current.getInt(LEFT_WBCHIRP_HL_KEY);
      if(current.has(RIGHT_WBCHIRP_HL_KEY))
        this.right_WBChirp_HL = current.getInt(RIGHT_WBCHIRP_HL_KEY);
		} catch (JSONException e) {
		}
	}

	public void saveTemplate()
	{
		JSONObject current = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a null name or serial number is left
			// out of the text and out of the file name that objectToFile builds.
			current.put(NAME_KEY, this.name);
			current.put(SERIAL_NUMBER_LEFT_KEY, this.SerialNumber_Left);
			current.put(SERIAL_NUMBER_RIGHT_KEY, this.SerialNumber_Right);
			current.put(LEFT_CLICK_SPL_KEY, this.left_click_SPL);
			current.put(RIGHT_CLICK_SPL_KEY, this.right_click_SPL);
			current.put(LEFT_WBCHIRP_SPL_KEY, this.left_WBChirp_SPL);
			current.put(RIGHT_WBCHIRP_SPL_KEY, this.right_WBChirp_SPL);
      current.put(LEFT_CLICK_HL_KEY, this.left_click_HL);
      current.put(RIGHT_CLICK_HL_KEY, this.right_click_HL);
      current.put(LEFT_WBCHIRP_HL_KEY, this.left_WBChirp_HL);
      current.put(RIGHT_WBCHIRP_HL_KEY, this.right_WBChirp_HL);
			// objectToFile returns null only when the folder cannot be created. A nonzero fileAge,
			// set by an earlier removeTemplate on this object, gives the new file the removed
			// file's age, so it sorts back into the same place and keeps the same id.
			String path = objectToFile(current);
			if (path != null && fileAge != 0)
				new File(path).setLastModified(fileAge);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the file whose listing position equals this id. Positions are counted with the same
	 * rule as in GetABRCalibrationTemplates, so the match holds only while the folder listing has
	 * the same files in the same order. The file's age is kept for the next saveTemplate.
	 */
	public void removeTemplate()
	{
    String path;
    // This is the same folder rule as in GetABRCalibrationTemplates and objectToFile: the app's
    // internal files folder when the device name contains the checked marker, external storage
    // otherwise. All three copies must agree, or ids and files stop matching.
    if (getDeviceName().contains("TAM3517"))
      path = App.getContext().getFilesDir().getPath() + File.separator + "/NAScreenCalibrationFiles/ABR_Headphones"+File.separator;
    else
      path = Environment.getExternalStorageDirectory() + File.separator + "NAScreenCalibrationFiles/ABR_Headphones"+File.separator;
    File folder = new File(path);

    // Numbering starts at 1 and advances only for parsed files. If the listing is unchanged, each
    // file gets the same id this template received when the folder was loaded.
    int tid = 1;
    for (final File fileEntry : listFilesByAge(folder)) {
      try {
      	JSONObject json = objectFromFile(path+File.separator+fileEntry.getName());
      	// A file that is not a JSON object is skipped without taking an id, as in
      	// GetABRCalibrationTemplates.
      	if (json == null) continue;
      	ABRCalibrationTemplate fileTemplate = new ABRCalibrationTemplate(tid, json);
      	// fileTemplate.id is just tid, so this matches the file at this template's position. At
      	// most one file is deleted; with no match, nothing is deleted and fileAge keeps its value.
      	if(fileTemplate.id == this.id)
      	{
          fileAge = fileEntry.lastModified();
          fileEntry.delete();
      		break;
      	}
      	tid++;
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
	/**
	 * Returns the name, which is null when none was set or read.
	 */
	@Override
	public String toString() {
    return this.name;
	}
	
	/**
	 * Loads every file in the calibration folder and numbers them 1, 2, 3, oldest first; that
	 * number becomes id and templateId. Returns null if the folder is missing and cannot be
	 * created, and an empty list if it has no files.
	 */
	public static ArrayList<ABRCalibrationTemplate> GetABRCalibrationTemplates() {
    ArrayList<ABRCalibrationTemplate> result = new ArrayList<ABRCalibrationTemplate>();
    String path;
    if (getDeviceName().contains("TAM3517"))
      path = App.getContext().getFilesDir().getPath() + File.separator + "/NAScreenCalibrationFiles/ABR_Headphones"+File.separator;
    else
      path = Environment.getExternalStorageDirectory() + File.separator + "NAScreenCalibrationFiles/ABR_Headphones"+File.separator;
    File folder = new File(path);
    // A missing folder is created here. If that fails, the method returns null rather than an
    // empty list, so callers must handle both.
    if (!folder.exists()) {
      boolean res = folder.mkdirs();
      if (!res) {
        Log.e(LOG_TAG, "failed to create directory " + path + " in external storage, so not saving any files");
        return null;
      }
    }

    int tid = 1;
    for (final File fileEntry : listFilesByAge(folder)) {
      try {
      	JSONObject json = objectFromFile(path+File.separator+fileEntry.getName());
      	// A file that is not a JSON object is skipped and takes no id.
      	if (json == null) continue;
      	ABRCalibrationTemplate fileTemplate = new ABRCalibrationTemplate(tid, json);
        result.add(fileTemplate);
      	// tid advances only for a file that was read and parsed, the same rule removeTemplate
      	// uses, so ids from both loops agree.
      	tid++;
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  /**
   * The folder's files oldest first, so that a new template comes last and a saved one, which
   * keeps its file's age, keeps its place. listFiles itself gives no order.
   */
  static File[] listFilesByAge(File folder) {
    File[] files = folder.listFiles();
    // Arrays.sort on objects is stable, so files with equal modification times keep the order
    // listFiles gave them.
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File lhs, File rhs) {
        return Long.compare(lhs.lastModified(), rhs.lastModified());
      }
    });
    return files;
  }

  /**
   * Builds the file name from the object's keys and writes the JSON text there. Returns the path,
   * or null when the folder cannot be created.
   */
  private static String objectToFile(JSONObject serializedObj) throws IOException
  {
  	String path;
    if (getDeviceName().contains("TAM3517"))
      path = App.getContext().getFilesDir().getPath() + File.separator + "/NAScreenCalibrationFiles/ABR_Headphones"+File.separator;
    else
      path = Environment.getExternalStorageDirectory() + File.separator + "NAScreenCalibrationFiles/ABR_Headphones"+File.separator;
    File folder = new File(path);
    if (!folder.exists()) {
      boolean res = folder.mkdirs();
      if (!res) {
        Log.e(LOG_TAG, "failed to create directory " + path + " in external storage, so not saving any files");
        return null;
      }
    }
  	// For name Set1 with serial numbers A1 and B2, the file name is the fixed prefix followed by
  	// Set1_SN_A1_B2.txt. With no name, it is the prefix followed by default.txt, and the serial
  	// numbers are ignored. Records with the same name and serial numbers map to the same file.
  	path += "NAScreenABR_";
  	if(serializedObj.has(NAME_KEY))
  	{
      try {
		path += serializedObj.getString(NAME_KEY);
	} catch (JSONException e) {
		Log.e(LOG_TAG, e.getMessage(), e);
	}
      if(serializedObj.has(SERIAL_NUMBER_LEFT_KEY))
      {
      	try {
			path += "_SN_"+serializedObj.getString(SERIAL_NUMBER_LEFT_KEY);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
      }
      if(serializedObj.has(SERIAL_NUMBER_RIGHT_KEY))
      {
      	try {
			path += "_"+serializedObj.getString(SERIAL_NUMBER_RIGHT_KEY);
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
      }
  	}
  	else
  	{
  		path += "default";
  	}
  	path+=".txt";
    // FileWriter truncates an existing file, so saving a record replaces any earlier file of the
    // same name.
    FileWriter file = new FileWriter(path);
    try {
      file.write(serializedObj.toString());
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Flush and close run even when the write fails; the write error then propagates to
      // saveTemplate.
      file.flush();
      file.close();
    }
    return path;
  }

  /**
   * Reads the whole file, joining its lines with newlines, and parses it as one JSON object.
   * Returns null when the file does not exist or when reading or parsing fails, because every
   * exception inside the try is printed and swallowed. Only closing the stream can throw
   * IOException out of the method.
   */
  private static JSONObject objectFromFile(String path) throws IOException, ClassNotFoundException {
    JSONObject result = null;
    File f = new File(path);
    if (f.exists()) {
      InputStream is = null;
      try {
        is = new FileInputStream(f);
        BufferedReader buf = new BufferedReader(new InputStreamReader(is));
        String line = buf.readLine();
        StringBuilder sb = new StringBuilder();
        while(line != null){
          sb.append(line).append("\n");
          line = buf.readLine();
        }
        String resultStr = sb.toString();
        JSONTokener tokener = new JSONTokener(resultStr);
        result = new JSONObject(tokener);
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        if (is != null)
          is.close();
      }
    }

    return result;
  }

  /**
   * Returns the manufacturer and model joined by a space, which the folder rule searches for its
   * marker. It logs on every call, and each folder lookup makes one call.
   */
  private static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    
    Log.i(LOG_TAG, "Device name: "+manufacturer+" "+model);
    return manufacturer +" "+ model;
  }
}
