/*
 * Runs the screen for a two-part pressure test, positive then negative, with one tab per part
 * holding a chart of daPa over seconds, a pressures list and a seal status area, plus settings,
 * save-on-back and seal-error dialogs. The activity is a passive view: button, dialog, seek bar
 * and USB-detach events go to an ETF2_Presenter, which drives the screen back through the
 * package-private show, set and draw methods. The presenter is retained across configuration
 * changes and attached only between onResume and onPause. Printing goes through PrinterHelper,
 * whose callback stores the printer and asks the presenter to print. internalPrint renders the
 * report into printBitmap, which the callback returns.
 */
package ru.caltano.nascreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartSeries;
import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.Exam;
import ru.caltano.print.NSPrinter;

public class ETF2_Activity extends Activity
{
	/**
	 * Holds all test state. It is returned from onRetainNonConfigurationInstance and picked up
	 * again in onCreate, so one presenter outlives activity instances that are recreated for a
	 * configuration change.
	 */
	private ETF2_Presenter presenter;

	private static final String TAG = "ETF-2 Activity";

	/**
	 * Most screen elements exist twice, one per tab: names without _neg belong to the positive
	 * test and the _neg ones to the negative test.
	 */
	ViewGroup mainLayout;
    RelativeLayout sealLayout;
    RelativeLayout sealLayout_neg;
    TabHost mTabHost;

    private TextView patientTextView;
    private TextView descriptionTextView;

    ListView pressuresListView;
    ListView pressuresListView_neg;

    BaseChart chart;
    BaseChart chart_neg;
    BaseChart printChartPos;
    BaseChart printChartNeg;

    ProgressBar sealProgressBar;

    TextView eft2StatusTextView;

    ViewGroup mainLayout_neg;

    /**
     * These four are bound by showInitSettingsDialog to the views inside the settings dialog it
     * inflates, not to the activity layout. They stay null until the first such dialog is built.
     */
    TextView pressureTextView;
    TextView durationTextView;
    ExSeekBar pressureSeekBar;
    ExSeekBar durationSeekBar;

    private Button retestBtn;
    private Button finishTestBtn;
    private Button printBtn;
    private Button saveBtn;
    private Button nextBtn;
    private Button backBtn;

    /**
     * Each dialog is built on its first show and cached; later calls re-show the same instance.
     */
    AlertDialog initSettingsDialogPos;
    AlertDialog initSettingsDialogNeg;
    AlertDialog backBtnDialog;
    AlertDialog sealErrorDialog;


    /**
     * Page rendered by internalPrint and read back by the print callback in doPrint.
     */
    Bitmap printBitmap;
    /**
     * Printer handed in by PrinterHelper. The doPrint callback sets it before calling
     * presenter.onPrint, and internalPrint reads its paper width and aspect factor.
     */
    NSPrinter nsPrinter;
    
    /**
     * Forwards USB detach events to the presenter. It is registered at the end of onCreate, after
     * presenter is assigned, and unregistered in onDestroy.
     */
    private final BroadcastReceiver usbDetachedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
				presenter.onUsbDetached();
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate()");
		
		// A null bundle means a fresh start rather than a recreation after a configuration change
		// or process restore. The presenter receives this flag together with the launching intent.
		boolean isFirstCreate = savedInstanceState == null;

		ConfigurationUtils.setScreenOrientation(this);
		
		// This is non-null after a configuration change, because the previous instance returned
		// its presenter from onRetainNonConfigurationInstance. A brand new presenter starts on the
		// positive test.
		presenter = (ETF2_Presenter)getLastNonConfigurationInstance();
		if(presenter == null)	//если активити создаётся при запуске приложения
			presenter = new ETF2_Presenter(ETF2_Model.ETF2_TestType.Positive);

		// Runs before initInterface because initTabs asks the presenter which tabs to show.
		presenter.onCreateActivity(isFirstCreate, getIntent());

		initInterface();

		IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbDetachedReceiver, usbFilter);
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The presenter holds this view only from here until detachView in onPause, so updates it
		// sends while paused have no activity to reach.
		presenter.attachView(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		presenter.detachView();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so every created instance unregisters its own
		// receiver.
		unregisterReceiver(usbDetachedReceiver);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    // Handing the presenter over keeps the test state across rotation; onCreate retrieves it
	    // with getLastNonConfigurationInstance.
	    return presenter;
	} 
		
	/**
	 * Keeps the display awake while this window is visible, until clearFlagScreenOn removes the
	 * flag.
	 */
	void setFlagScreenOn()
    {
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    void clearFlagScreenOn()
    {
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	// Only the request code reaches the presenter; the result code and the returned intent are
    	// not passed on.
    	presenter.onActivityResult(requestCode);
	}

    /**
     * Sets up the on-screen positive chart. Both axes start at zero, grid steps are forced to the
     * given sizes, and labels are whole numbers with seconds along the bottom and daPa on the
     * left.
     */
    void initChartPos(float xMax, float yMax, float stepSizeX, float stepSizeY)
	{
    	chart.getBottomAxis().setMinMax(0.0f, xMax);
    	chart.getLeftAxis().setMinMax(0.0f, yMax);

    	chart.getBottomAxis().setLabelFormat("%.0f");
        chart.getLeftAxis().setLabelFormat("%.0f");

	    //Сетка
	    chart.getBottomAxis().setForcedStep(stepSizeX);
	    chart.getLeftAxis().setForcedStep(stepSizeY);

	    chart.setRightMargin(7);
	    chart.setBackColor(App.getContext().getResources().getColor(R.color.chartBackgroundColor));
	    // An interval array of 1 on and 5 off draws the grid lines dotted.
	    DashPathEffect pdf = new DashPathEffect(new float[]{1, 5}, 0);
	    chart.getGridPen().setPathEffect(pdf);

	    //Оси
	    chart.setDrawAxisTicks(true);
        chart.getBottomAxis().setLabel(" " + this.getResources().getString(R.string.sec_str));
        String leftAxisLabel = this.getResources().getString(R.string.daPa_str);
        chart.getLeftAxis().setLabel(leftAxisLabel);

        // The filter returns true for every coordinate, so every axis label is drawn.
        chart.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter()
        {
        	@Override
        	public boolean doFilter(ru.caltano.charts.ChartAxis axis, float coordinate) 
        	{
        		return true;
        	}
        });
	}

    /**
     * Same setup as initChartPos for the negative chart, except that the left axis gets yMax as
     * its first bound and zero as its second, the reverse of the positive chart.
     */
    void initChartNeg(float xMax, float yMax, float stepSizeX, float stepSizeY)
    {
        chart_neg.getBottomAxis().setMinMax(0.0f, xMax);
        chart_neg.getLeftAxis().setMinMax(yMax, 0.0f);

        chart_neg.getBottomAxis().setLabelFormat("%.0f");
        chart_neg.getLeftAxis().setLabelFormat("%.0f");

        //Сетка
        chart_neg.getBottomAxis().setForcedStep(stepSizeX);
        chart_neg.getLeftAxis().setForcedStep(stepSizeY);

        chart_neg.setRightMargin(7);
        chart_neg.setBackColor(App.getContext().getResources().getColor(R.color.chartBackgroundColor));
        DashPathEffect pdf = new DashPathEffect(new float[]{1, 5}, 0);
        chart_neg.getGridPen().setPathEffect(pdf);

        //Оси
        chart_neg.setDrawAxisTicks(true);
        chart_neg.getBottomAxis().setLabel(" " + this.getResources().getString(R.string.sec_str));
        String leftAxisLabel = this.getResources().getString(R.string.daPa_str);
        chart_neg.getLeftAxis().setLabel(leftAxisLabel);

        chart_neg.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter()
        {
            @Override
            public boolean doFilter(ru.caltano.charts.ChartAxis axis, float coordinate)
            {
                return true;
            }
        });
    }

    /**
     * A null or empty name leaves the view's current text in place.
     */
    void setTextPatientView(String patientName)
    {
    	if(patientName != null && !patientName.equals(""))
    		patientTextView.setText(patientName);
    }

    void setTextDescriptionView(String description)
    {
    	if(description != null && !description.equals(""))
    		descriptionTextView.setText(description);
    }

    /**
     * The bounds are set before the start value, so the value is applied against the new range.
     */
    void initPressureSeekBar(int minValue, int maxValue, int startValue)
    {
        pressureSeekBar.setMinValue(minValue);
        pressureSeekBar.setMaxValue(maxValue);
        pressureSeekBar.setValue(startValue);
    }

    void initDurationSeekBar(int minValue, int maxValue, int startValue)
    {
        durationSeekBar.setMinValue(minValue);
        durationSeekBar.setMaxValue(maxValue);
        durationSeekBar.setValue(startValue);
    }

    /**
     * Writes to the label bound by showInitSettingsDialog; updateDisplayedPressure writes to the
     * same view.
     */
    void initPressureTextView(String pressureString)
    {
        pressureTextView.setText(pressureString);
    }

    void initDurationTextView(String durationString)
    {
        durationTextView.setText(durationString);
    }

    void updateDisplayedPressure(String pressureString)
    {
        pressureTextView.setText(pressureString);
    }

    void updateDisplayedDuration(String durationString)
    {
        durationTextView.setText(durationString);
    }

    /**
     * Shows the settings dialog for the given test type and builds it on first use.
     */
    void showInitSettingsDialog(ETF2_Model.ETF2_TestType tType)
    {
        if(tType == ETF2_Model.ETF2_TestType.Positive)
        {
            if (initSettingsDialogPos != null)
                initSettingsDialogPos.show();
            else {
                // Both dialogs inflate the same layout. Rebinding the four shared fields here
                // means later pressure and duration updates go to the most recently built dialog.
                // Re-showing a cached dialog does not rebind them.
                View dialogView = View.inflate(this, R.layout.etf2_settings_dialog, null);

                pressureTextView = (TextView)dialogView.findViewById(R.id.pressureTextView);
                durationTextView = (TextView)dialogView.findViewById(R.id.durationTextView);
                pressureSeekBar = (ExSeekBar)dialogView.findViewById(R.id.pressureSeekBar);
                durationSeekBar = (ExSeekBar)dialogView.findViewById(R.id.durationSeekBar);

                // This runs before the listeners below are attached, so values the presenter sets
                // on the seek bars during this call are not reported back as changes.
                presenter.onInitDialogViews();

                // Every change is forwarded, whether or not it came from the user, because
                // fromUser is not checked.
                pressureSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
                    @Override
                    public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
                        presenter.onPressureValueChanged(newValue);
                    }
                });

                durationSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
                    @Override
                    public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
                        presenter.onStimDurationValueChanged(newValue);
                    }
                });

                // The dialog is neither cancelable nor closed by an outside touch, so it can only
                // go away through a button. AlertDialog dismisses it after the button handler
                // runs.
                initSettingsDialogPos = new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setCancelable(false)
                        .setPositiveButton(this.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presenter.onInitDialogYesClicked();
                            }
                        })
                        .setNegativeButton(this.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presenter.onInitDialogCancelClicked();
                            }
                        })
                        .setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Skip moves straight to the negative test: the presenter switches
                                // type, tab 1 is selected, and the negative dialog is shown, being
                                // built if needed.
                                presenter.setTestType(ETF2_Model.ETF2_TestType.Negative);
                                setCurrentTab(1);
                                showInitSettingsDialog(ETF2_Model.ETF2_TestType.Negative);
                            }
                        }).create();

                initSettingsDialogPos.setCanceledOnTouchOutside(false);
                initSettingsDialogPos.show();
            }
        }
        if(tType == ETF2_Model.ETF2_TestType.Negative)
        {
            if (initSettingsDialogNeg != null)
                initSettingsDialogNeg.show();
            else {
                View dialogView = View.inflate(this, R.layout.etf2_settings_dialog, null);

                pressureTextView = (TextView)dialogView.findViewById(R.id.pressureTextView);
                durationTextView = (TextView)dialogView.findViewById(R.id.durationTextView);
                pressureSeekBar = (ExSeekBar)dialogView.findViewById(R.id.pressureSeekBar);
                durationSeekBar = (ExSeekBar)dialogView.findViewById(R.id.durationSeekBar);

                presenter.onInitDialogViews();

                pressureSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
                    @Override
                    public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
                        presenter.onPressureValueChanged(newValue);
                    }
                });

                durationSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
                    @Override
                    public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
                        presenter.onStimDurationValueChanged(newValue);
                    }
                });

                // Same construction as the positive dialog but without the neutral Skip button.
                initSettingsDialogNeg = new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setCancelable(false)
                        .setPositiveButton(this.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presenter.onInitDialogYesClicked();
                            }
                        })
                        .setNegativeButton(this.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presenter.onInitDialogCancelClicked();
                            }
                        }).create();

                initSettingsDialogNeg.setCanceledOnTouchOutside(false);
                initSettingsDialogNeg.show();
            }
        }
    }

    /**
     * Dismisses whichever settings dialogs exist; the instances stay cached for the next show.
     */
    void dismissInitSettingsDialog()
    {
        if(initSettingsDialogPos != null) initSettingsDialogPos.dismiss();
        if(initSettingsDialogNeg != null) initSettingsDialogNeg.dismiss();
    }

    /**
     * Asks whether to save the exam, and both answers go to the presenter, which decides what
     * happens next.
     */
    void showBackBtnDialog()
    {
        if(backBtnDialog != null)
            backBtnDialog.show();
        else {
            backBtnDialog = new AlertDialog.Builder(this)
                    .setMessage(this.getResources().getString(R.string.save_exam))
                    .setCancelable(false)
                    .setPositiveButton(this.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            presenter.onBackDialogYesClicked();
                        }
                    })
                    .setNegativeButton(this.getResources().getString(R.string.no_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            presenter.onBackDialogNoClicked();
                        }
                    }).create();

            backBtnDialog.setCanceledOnTouchOutside(false);
            backBtnDialog.show();
        }
    }

    void dismissBackBtnDialog()
    {
        if(backBtnDialog != null) backBtnDialog.dismiss();
    }

    void showSealErrorDialog()
    {
        if(sealErrorDialog != null)
            sealErrorDialog.show();
        else {
            // The custom view holds the message text and a status area that the setters below show
            // or hide.
            View dialogView = View.inflate(this, R.layout.etf2_seal_error_dialog, null);

            sealErrorDialog = new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setTitle(this.getString(R.string.seal_control_error_header))
                    .setCancelable(false)
                    .setNegativeButton(this.getString(R.string.exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            presenter.onSealErrorDialogCancelClicked();
                        }
                    }).create();

            sealErrorDialog.setCanceledOnTouchOutside(false);
            sealErrorDialog.show();
        }
    }

    /**
     * Call this only after showSealErrorDialog. Before the first show the field is null, and
     * findViewById searches the content of the shown dialog.
     */
    void setMessageSealErrorDialog(String text)
    {
        TextView messageTV = (TextView) sealErrorDialog.findViewById(R.id.messageTV);
        messageTV.setText(text);
    }

    void setVisibleStatusInSealDialog(boolean visible)
    {
        // INVISIBLE keeps the area's space, so toggling it does not resize the dialog.
        RelativeLayout seal_Layout = (RelativeLayout) sealErrorDialog.findViewById(R.id.etf2StatusLayout);

        if (visible == true) {
            seal_Layout.setVisibility(View.VISIBLE);
        } else {
            seal_Layout.setVisibility(View.INVISIBLE);
        }
    }

    void setVisibleMessageInSealDialog(boolean visible)
    {
        TextView messageTV = (TextView) sealErrorDialog.findViewById(R.id.messageTV);

        if (visible == true) {
            messageTV.setVisibility(View.VISIBLE);
        } else {
            messageTV.setVisibility(View.INVISIBLE);
        }
    }

    void dismissSealErrorDialog()
    {
        if(sealErrorDialog != null) sealErrorDialog.dismiss();
    }

    /**
     * Binds the layout views, builds the tabs and sets the starting button states. Save and print
     * start hidden and disabled, next starts enabled but hidden, and retest and finish start
     * hidden. The presenter reveals them later through the setVisible and setEnabled methods.
     */
    private void initInterface()
    {
        setContentView(R.layout.etf2_activity_layout);

        mainLayout = (ViewGroup)findViewById(R.id.etf2MainLayout);
	    
	    sealLayout = (RelativeLayout)findViewById(R.id.etf2SealLayout);
	    sealLayout_neg = (RelativeLayout)findViewById(R.id.etf2SealLayout_neg);

        chart = (BaseChart)findViewById(R.id.chartETF2);

        patientTextView = (TextView)findViewById(R.id.etf2PatientTextView);
        descriptionTextView = (TextView)findViewById(R.id.etf2DescriptionTextView);

        pressuresListView = (ListView)findViewById(R.id.etf2PressuresListView);

	    sealProgressBar = (ProgressBar)findViewById(R.id.etf2StatusProgressBar);

	    eft2StatusTextView = (TextView) findViewById(R.id.etf2StatusTextView);

	    mainLayout_neg = (ViewGroup)findViewById(R.id.etf2MainLayout_neg);

	    chart_neg = (BaseChart)findViewById(R.id.chartETF2_neg);

	    pressuresListView_neg = (ListView)findViewById(R.id.etf2PressuresListView_neg);

	    // Must follow the lookups above, because initTabs adds headers to these lists or hides
	    // these views.
	    initTabs();

	    saveBtn = (Button) findViewById(R.id.buttonSave);
	    saveBtn.setEnabled(false);
	    saveBtn.setVisibility(View.INVISIBLE);

        printBtn = (Button) findViewById(R.id.buttonPrint);
        printBtn.setEnabled(false);
        printBtn.setVisibility(View.INVISIBLE);

        nextBtn = (Button) findViewById(R.id.buttonNext);
        nextBtn.setEnabled(true);
        nextBtn.setVisibility(View.INVISIBLE);

        backBtn = (Button) findViewById(R.id.buttonBack);
        // Only back and finish get listeners in code. The public on...BtnClick(View) methods have
        // the signature that android:onClick expects.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackBtnClick(view);
            }
        });

        retestBtn = (Button) findViewById(R.id.buttonRetest);
        retestBtn.setVisibility(View.INVISIBLE);

	    finishTestBtn = (Button) findViewById(R.id.finishTestBtn);
	    finishTestBtn.setVisibility(View.INVISIBLE);
	    finishTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onStopTestButtonClicked();
            }
        });

	    sealProgressBar = (ProgressBar)findViewById(R.id.etf2StatusProgressBar);
	    eft2StatusTextView = (TextView) findViewById(R.id.etf2StatusTextView);
    }

    /**
     * With both tabs present, tab 1 is the negative tab. The test type is read after
     * onNextButtonClicked, so the dialog matches any type change the presenter made there.
     */
    public void onNextBtnClick(View view)
    {
        mTabHost.setCurrentTab(1);

        presenter.onNextButtonClicked();

        showInitSettingsDialog(presenter.getTestType());
    }

    /**
     * The settings dialog reopens only when the presenter accepts the retest.
     */
    public void onRetestBtnClick(View view)
    {
        if(presenter.onRetestButtonClicked())
            showInitSettingsDialog(presenter.getTestType());
    }
	
	private void initTabs()
	{
		// Returns early once tabs exist, so a second call adds no tabs.
		if(mTabHost != null)
			return;

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// A header view can sit in only one list, so the negative list below inflates its own
		// copy.
		View header = View.inflate(this, R.layout.etf2_pressures_header, null);

        // Tab indices follow the order of addTab. With both types visible the positive tab is 0
        // and the negative tab is 1; if the positive one is hidden, the negative tab becomes 0.
        if (presenter.isTabVisibleInViewMode(ETF2_Model.ETF2_TestType.Positive)) {
            pressuresListView.addHeaderView(header);

            TabHost.TabSpec tabSpec = mTabHost.newTabSpec("etf_p_Tab");
            tabSpec.setContent(R.id.tab1_etf);
            tabSpec.setIndicator(createTabView(this, this.getResources().getString(R.string.etf2_pos_tabname)));

            mTabHost.addTab(tabSpec);
        } else {
            // A hidden type's views are set GONE so they take no space. A chart that is never laid
            // out reports zero size, which internalPrint checks for.
            mainLayout.setVisibility(View.GONE);
            sealLayout.setVisibility(View.GONE);

            chart.setVisibility(View.GONE);
            pressuresListView.setVisibility(View.GONE);
        }

        if(presenter.isTabVisibleInViewMode(ETF2_Model.ETF2_TestType.Negative))
        {
            pressuresListView_neg.addHeaderView(View.inflate(this, R.layout.etf2_pressures_header, null));

            TabHost.TabSpec tabSpec = mTabHost.newTabSpec("etf_n_Tab");
            tabSpec.setContent(R.id.tab2_etf);
            tabSpec.setIndicator(createTabView(this, this.getResources().getString(R.string.etf2_neg_tabname)));

            mTabHost.addTab(tabSpec);
        }
        else
        {
            mainLayout_neg.setVisibility(View.GONE);
            sealLayout_neg.setVisibility(View.GONE);

            chart_neg.setVisibility(View.GONE);
            pressuresListView_neg.setVisibility(View.GONE);
        }

        mTabHost.setCurrentTab(0);
	}

    public void setCurrentTab(int tab_num)
    {
        mTabHost.setCurrentTab(tab_num);
    }
	
	/**
	 * Inflates the custom tab label without a parent, because setIndicator lets the TabHost attach
	 * it.
	 */
	private static View createTabView(final Context context, final String text) 
	{
        View view = LayoutInflater.from(context).inflate(R.layout.tabwidget_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);

        return view;
    }

    /**
     * Toggles both tabs' main layouts together. GONE frees their space, unlike the INVISIBLE used
     * for the buttons and lists.
     */
    void setVisibleMainLayout(boolean visible)
    {
        if (visible == true) {
            mainLayout.setVisibility(View.VISIBLE);
            mainLayout_neg.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.GONE);
            mainLayout_neg.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the seal areas of both tabs together.
     */
    void setVisibleSealLayout(boolean visible)
    {
        if (visible == true) {
            sealLayout.setVisibility(View.VISIBLE);
            sealLayout_neg.setVisibility(View.VISIBLE);
        } else {
            sealLayout.setVisibility(View.GONE);
            sealLayout_neg.setVisibility(View.GONE);
        }
    }

    void setVisibleSealProgressBar(boolean visible)
    {
        if (visible == true)
            sealProgressBar.setVisibility(View.VISIBLE);
        else
            sealProgressBar.setVisibility(View.GONE);
    }

	/**
	 * Removes series from the last index down, so each removal leaves the lower indices still to
	 * be removed unchanged. With three series it removes 2, then 1, then 0.
	 */
	void removeAllSeries(ETF2_Model.ETF2_TestType tType)
	{
        if(tType == ETF2_Model.ETF2_TestType.Positive){
            for(int i = chart.getSeriesCount()-1; i >= 0; i--)	chart.removeSeries(i);
        }

        if(tType == ETF2_Model.ETF2_TestType.Negative){
            for(int i = chart_neg.getSeriesCount()-1; i >= 0; i--)	chart_neg.removeSeries(i);
        }
	}

    /**
     * printChartPos and printChartNeg are created in internalPrint, so this works only after the
     * chart for that type has been made.
     */
    void removeAllPrintSeries(ETF2_Model.ETF2_TestType tType)
    {
        if(tType == ETF2_Model.ETF2_TestType.Positive){
            for(int i = printChartPos.getSeriesCount()-1; i >= 0; i--)	printChartPos.removeSeries(i);
        }

        if(tType == ETF2_Model.ETF2_TestType.Negative){
            for(int i = printChartNeg.getSeriesCount()-1; i >= 0; i--)	printChartNeg.removeSeries(i);
        }
    }

    /**
     * Styles a series for the screen charts; drawSeries then adds it to the chart for its type.
     */
    void initSeries(ChartSeries series, int color, float strokeWidth)
    {
        series.setColor(color);
        series.setStrokeWidth(strokeWidth);
    }

    /**
     * Print series take PrinterHelper's black whatever their on-screen colour.
     */
    void initPrintSeries(ChartSeries series, float strokeWidth)
    {
        series.setColor(PrinterHelper.getBlackColor());
        series.setStrokeWidth(strokeWidth);
    }

	void drawSeries(ChartSeries series, ETF2_Model.ETF2_TestType tType)
	{
        if(tType == ETF2_Model.ETF2_TestType.Positive) chart.addSeries(series);
        if(tType == ETF2_Model.ETF2_TestType.Negative) chart_neg.addSeries(series);
	}

    /**
     * Adds to the print chart last created in internalPrint. Calls made during
     * presenter.onDrawPrintChart therefore land on the chart being rendered.
     */
    void drawPrintSeries(ChartSeries series, ETF2_Model.ETF2_TestType tType)
    {
        if(tType == ETF2_Model.ETF2_TestType.Positive) printChartPos.addSeries(series);
        if(tType == ETF2_Model.ETF2_TestType.Negative) printChartNeg.addSeries(series);
    }

    public void onSaveBtnClick(View view)
    {
        presenter.onSaveBtnClicked();
    }

    /**
     * Only sets the result and does not close the activity. The caller receives the data under
     * RESULT_EXAM_DATA once the activity finishes.
     */
    void saveExamData(Serializable examData)
    {
        Intent data = new Intent();
        data.putExtra("RESULT_EXAM_DATA", examData);
        setResult(RESULT_OK, data);
    }

    /**
     * INVISIBLE hides both lists but keeps their space in the layout.
     */
    void setVisiblePressuresListView(boolean visible)
    {
        if (visible == true){
            pressuresListView.setVisibility(View.VISIBLE);
            pressuresListView_neg.setVisibility(View.VISIBLE);
        }else{
            pressuresListView.setVisibility(View.INVISIBLE);
            pressuresListView_neg.setVisibility(View.INVISIBLE);
        }
    }

    void setVisiblePrintButton(boolean visible)
    {
        if (visible == true)
            printBtn.setVisibility(View.VISIBLE);
        else
            printBtn.setVisibility(View.INVISIBLE);
    }

    void setVisibleSaveButton(boolean visible)
    {
        if (visible == true)
            saveBtn.setVisibility(View.VISIBLE);
        else
            saveBtn.setVisibility(View.INVISIBLE);
    }

    void setVisibleRetestButton(boolean visible)
    {
        if (visible == true)
            retestBtn.setVisibility(View.VISIBLE);
        else
            retestBtn.setVisibility(View.INVISIBLE);
    }

    void setVisibleFinishTestButton(boolean visible)
    {
        if (visible == true)
            finishTestBtn.setVisibility(View.VISIBLE);
        else
            finishTestBtn.setVisibility(View.INVISIBLE);
    }

    void setVisibleNextButton(boolean visible)
    {
        if (visible == true)
            nextBtn.setVisibility(View.VISIBLE);
        else
            nextBtn.setVisibility(View.INVISIBLE);
    }

    void setEnabledPrintButton(boolean enabled)
    {
        if (enabled == true)
            printBtn.setEnabled(true);
        else
            printBtn.setEnabled(false);
    }

    void setEnabledSaveButton(boolean enabled)
    {
        if (enabled == true)
            saveBtn.setEnabled(true);
        else
            saveBtn.setEnabled(false);
    }

    void setEnabledRetestButton(boolean enabled)
    {
        if (enabled == true)
            retestBtn.setEnabled(true);
        else
            retestBtn.setEnabled(false);
    }

    void setEnabledFinishTestButton(boolean enabled)
    {
        if (enabled == true)
            finishTestBtn.setEnabled(true);
        else
            finishTestBtn.setEnabled(false);
    }

    void setEnabledNextButton(boolean enabled)
    {
        if (enabled == true)
            nextBtn.setEnabled(true);
        else
            nextBtn.setEnabled(false);
    }

    void showDeviceDisconnectedToast()
    {
    	Toast.makeText(this, R.string.device_not_connected, Toast.LENGTH_LONG).show();
    }

    /**
     * Public with a View parameter for layout wiring, and also the target of the back button's
     * listener.
     */
    public void onBackBtnClick(View view)
    {
        presenter.onBackBtnClicked();
    }

    /**
     * super.onBackPressed is not called, so the back key does not finish the activity by itself;
     * the presenter handles it like the on-screen back button.
     */
    @Override
    public void onBackPressed()
    {
        presenter.onBackBtnClicked();
    }

    public void onPrintBtnClick(View view)
    {
        presenter.onPrintBtnClicked();
    }

    /**
     * PrinterHelper calls the callback's doPrint with the chosen printer. The callback stores the
     * printer, lets the presenter run the print, and returns whatever printBitmap holds
     * afterwards, which internalPrint sets.
     */
    void doPrint()
    {
        PrinterHelper printHelper = new PrinterHelper(this);
        printHelper.startPrint(new PrinterHelper.PrintAction()
        {
            @Override
            public Bitmap doPrint(NSPrinter printer, int reportType)
            {
                nsPrinter = printer;
                // Must come after nsPrinter is set, because internalPrint reads the printer
                // parameters.
                presenter.onPrint();

                return printBitmap;
            }

            @Override
            public Exam[] getPrintExams()
            {
                // Supplies the exams to print from the presenter.
                return presenter.onGetPrintExams();
            }

            @Override
            public Activity getParentActivity()
            {
                return ETF2_Activity.this;
            }
        });
    }

    /**
     * Renders the report onto a tall white page, advancing currentY past each block, then crops
     * the page to the height used. The order is a centred title, the patient table, and then, for
     * each part flagged isNeedToPrint, a centred heading, the chart and its leaps table.
     */
    public void internalPrint(String patientName, String patientAge, String testDateString, int ear,
                              ETF2_Presenter.PrintChartData printDataPos, ETF2_Presenter.PrintChartData printDataNeg)
    {
        NSPrinter.printerParam param = nsPrinter.getPrinterParam();
        int pictureHeight = 2000; //Устанавливаем минимальную высоту, так как фактическую высоту не знаем
        // The page width comes from the printer, so text centring and chart width follow the
        // paper.
        int pictureWidth = param.maxWide;
        int lineInterval = 5;
        Bitmap bmp = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
        int blackColor = PrinterHelper.BlackColor;
        int whiteColor = PrinterHelper.WhiteColor;

        Canvas canvas = new Canvas(bmp);
        Paint backPaint = new Paint();
        backPaint.setColor(whiteColor);
        backPaint.setStyle(Paint.Style.FILL);
        // Fills the page white first, so unused areas print blank.
        canvas.drawRect(0, 0, pictureWidth, pictureHeight, backPaint);

        Paint textPaint = new Paint();
        textPaint.setColor(blackColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Text is a fixed 12 pixels, the same size set below for the chart text pens.
        textPaint.setTextSize(12);
        textPaint.setSubpixelText(false);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        //Заголовок
        int currentY = (int) textPaint.getTextSize();
        String title = this.getString(R.string.etf_2_print_title);
        float w = textPaint.measureText(title);
        // Centred placement: on a 400-pixel page a 100-pixel title starts at x = (400 - 100) / 2 =
        // 150.
        canvas.drawText(title, (pictureWidth - w) / 2, currentY, textPaint);
        currentY += textPaint.getTextSize() + lineInterval;

        //Данные пациента
        String earString;

        // Ear code 0 prints as right; any other value prints as left.
        if(ear == 0)
            earString = this.getString(R.string.print_title_ear_right);
        else
            earString = this.getString(R.string.print_title_ear_left);

        String[][] table = new String[4][];

        table[0] = new String[]{this.getString(R.string.print_title_fio), patientName};
        table[1] = new String[]{this.getString(R.string.print_title_age), patientAge};
        table[2] = new String[]{this.getString(R.string.print_title_checkup_date), testDateString};
        table[3] = new String[]{this.getString(R.string.print_title_ear), earString};
        // The table height returned by drawTable, plus the line gap, moves currentY below the
        // table.
        currentY += TEOAE_Activity.drawTable(canvas, table, textPaint, currentY, 0, pictureWidth) + lineInterval;

        int chartHeight;
        int width;

        // Printed chart proportions come from an on-screen chart. The positive chart is used
        // unless it reports zero, as it does when its tab was hidden and it was never laid out.
        if(chart.getHeight() != 0){
            chartHeight = chart.getHeight();
        }else{
            chartHeight = chart_neg.getHeight();
        }

        if(chart.getWidth() != 0)
        {
            width = chart.getWidth();
        }
        else
        {
            width = chart_neg.getWidth();
        }

        if(printDataPos.isNeedToPrint)
        {
            String testTypeString = this.getString(R.string.etf2_test_type_name_positive);
            w = textPaint.measureText(testTypeString);
            canvas.drawText(testTypeString, (pictureWidth - w) / 2, currentY, textPaint);
            currentY += textPaint.getTextSize() + lineInterval;

            printChartPos = new BaseChart(this);
            // Height-to-width ratio of the screen chart, stretched by 1.45 and the printer's
            // XtoYratio. A 300 by 600 chart with XtoYratio 1 gives 0.5 * 1.45 = 0.725, so a
            // 400-pixel page draws it 290 rows tall.
            float ratio = ((float)chartHeight / width) * 1.45f * param.XtoYratio;
            // The chart is never attached to a window, so layout() is what gives it a size, and
            // getWidth and getHeight below read these bounds.
            printChartPos.layout(0, currentY, pictureWidth, (int) (pictureWidth * ratio) + currentY);

            printChartPos.getBottomAxis().setMinMax(0.0f, printDataPos.xMax);
            printChartPos.getLeftAxis().setMinMax(0.0f, printDataPos.yMax);

            //Отображение меток
            printChartPos.getBottomAxis().setForcedStep(printDataPos.stepSizeX);
            printChartPos.getLeftAxis().setForcedStep(printDataPos.stepSizeY);

            printChartPos.getBottomAxis().setLabelFormat("%.0f");
            printChartPos.getLeftAxis().setLabelFormat("%.0f");

            printChartPos.getBottomAxis().setLabel(" " + this.getResources().getString(R.string.sec_str));
            printChartPos.getLeftAxis().setLabel(this.getResources().getString(R.string.daPa_str));

            //Правая пустая область графика
            printChartPos.setRightMargin(7);

            //Сетка
            DashPathEffect pdf = new DashPathEffect(new float[]{1, 5}, 0);
            // The grid pen width scales with the chart's density factor.
            printChartPos.getGridPen().setStrokeWidth(0.75f * printChartPos.getDensityScale());
            printChartPos.getGridPen().setPathEffect(pdf);

            //Метки
            printChartPos.setDrawAxisTicks(true);
            printChartPos.setAxisTickSize(1);
            printChartPos.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter() {
                @Override
                public boolean doFilter(ru.caltano.charts.ChartAxis axis, float coordinate) {
                    return true;
                }
            });

            //Цвета отдельных составляющих графика
            printChartPos.setBackColor(whiteColor);
            printChartPos.setAxesColor(blackColor);
            printChartPos.getTextPen().setTextSize(12);
            printChartPos.setGridColor(blackColor);
            printChartPos.setDrawGrid(true);

            //Вставка графика
            int chartAreaHeight = printChartPos.getHeight();

            // printChartPos already points at this new chart, so series the presenter adds through
            // drawPrintSeries during this call land on it.
            presenter.onDrawPrintChart(ETF2_Model.ETF2_TestType.Positive);

            // Black lines along x = 0 and y = 0 that span the axis ranges, so the zero axes show
            // on paper.
            ChartSeries leftZeroAxis = new ChartSeries();
            leftZeroAxis.setColor(blackColor);
            leftZeroAxis.setStrokeWidth(1);
            leftZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(0, printChartPos.getLeftAxis().getMinimum()));
            leftZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(0, printChartPos.getLeftAxis().getMaximum()));
            printChartPos.addSeries(leftZeroAxis);

            ChartSeries bottomZeroAxis = new ChartSeries();
            bottomZeroAxis.setColor(blackColor);
            bottomZeroAxis.setStrokeWidth(1);
            bottomZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(printChartPos.getBottomAxis().getMinimum(), 0));
            bottomZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(printChartPos.getBottomAxis().getMaximum(), 0));
            printChartPos.addSeries(bottomZeroAxis);

            // The chart draws into its own white-filled bitmap in local coordinates from 0,0, and
            // that bitmap is then copied onto the page at currentY.
            Bitmap chartBitmap = Bitmap.createBitmap(printChartPos.getWidth(), chartAreaHeight, Bitmap.Config.ARGB_8888);
            Canvas chartCanvas = new Canvas(chartBitmap);

            chartCanvas.drawRect(0, 0, printChartPos.getWidth(), chartAreaHeight, backPaint);
            printChartPos.draw(chartCanvas);

            canvas.drawBitmap(chartBitmap, 0, currentY, null);
            // Leaves a 20-row gap below the chart. After the leaps table it adds the 5-row line
            // gap plus 10 more before the next block.
            currentY += chartAreaHeight + 20;
            currentY += TEOAE_Activity.drawTable(canvas, printDataPos.leapsTable, textPaint, currentY, 0, pictureWidth) + lineInterval + 10;
        }

        // Same steps as the positive block, targeting printChartNeg.
        if(printDataNeg.isNeedToPrint)
        {
            String testTypeString = this.getString(R.string.etf2_test_type_name_negative);
            w = textPaint.measureText(testTypeString);
            canvas.drawText(testTypeString, (pictureWidth - w) / 2, currentY, textPaint);
            currentY += textPaint.getTextSize() + lineInterval;

            printChartNeg = new BaseChart(this);
            float ratio = ((float)chartHeight / width) * 1.45f * param.XtoYratio;
            printChartNeg.layout(0, currentY, pictureWidth, (int) (pictureWidth * ratio) + currentY);

            printChartNeg.getBottomAxis().setMinMax(0.0f, printDataNeg.xMax);
            // Left axis bounds are in the same reversed order as in initChartNeg: yMax first, then
            // zero.
            printChartNeg.getLeftAxis().setMinMax(printDataNeg.yMax, 0.0f);

            //Отображение меток
            printChartNeg.getBottomAxis().setForcedStep(printDataNeg.stepSizeX);
            printChartNeg.getLeftAxis().setForcedStep(printDataNeg.stepSizeY);

            printChartNeg.getBottomAxis().setLabelFormat("%.0f");
            printChartNeg.getLeftAxis().setLabelFormat("%.0f");

            printChartNeg.getBottomAxis().setLabel(" " + this.getResources().getString(R.string.sec_str));
            printChartNeg.getLeftAxis().setLabel(this.getResources().getString(R.string.daPa_str));

            //Правая пустая область графика
            printChartNeg.setRightMargin(7);

            //Сетка
            DashPathEffect pdf = new DashPathEffect(new float[]{1, 5}, 0);
            printChartNeg.getGridPen().setStrokeWidth(0.75f * printChartNeg.getDensityScale());
            printChartNeg.getGridPen().setPathEffect(pdf);

            //Метки
            printChartNeg.setDrawAxisTicks(true);
            printChartNeg.setAxisTickSize(1);
            printChartNeg.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter() {
                @Override
                public boolean doFilter(ru.caltano.charts.ChartAxis axis, float coordinate) {
                    return true;
                }
            });

            //Цвета отдельных составляющих графика
            printChartNeg.setBackColor(whiteColor);
            printChartNeg.setAxesColor(blackColor);
            printChartNeg.getTextPen().setTextSize(12);
            printChartNeg.setGridColor(blackColor);
            printChartNeg.setDrawGrid(true);

            //Вставка графика
            int chartAreaHeight = printChartNeg.getHeight();

            // printChartNeg must already hold this chart, because series the presenter adds during
            // this call go to printChartNeg.
            presenter.onDrawPrintChart(ETF2_Model.ETF2_TestType.Negative);

            ChartSeries leftZeroAxis = new ChartSeries();
            leftZeroAxis.setColor(blackColor);
            leftZeroAxis.setStrokeWidth(1);
            leftZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(0, printChartNeg.getLeftAxis().getMinimum()));
            leftZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(0, printChartNeg.getLeftAxis().getMaximum()));
            printChartNeg.addSeries(leftZeroAxis);

            ChartSeries bottomZeroAxis = new ChartSeries();
            bottomZeroAxis.setColor(blackColor);
            bottomZeroAxis.setStrokeWidth(1);
            bottomZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(printChartNeg.getBottomAxis().getMinimum(), 0));
            bottomZeroAxis.addPoint(new ru.caltano.charts.ChartPoint(printChartNeg.getBottomAxis().getMaximum(), 0));
            printChartNeg.addSeries(bottomZeroAxis);

            Bitmap chartBitmap = Bitmap.createBitmap(printChartNeg.getWidth(), chartAreaHeight, Bitmap.Config.ARGB_8888);
            Canvas chartCanvas = new Canvas(chartBitmap);

            chartCanvas.drawRect(0, 0, printChartNeg.getWidth(), chartAreaHeight, backPaint);
            printChartNeg.draw(chartCanvas);

            canvas.drawBitmap(chartBitmap, 0, currentY, null);
            currentY += chartAreaHeight + 20;
            currentY += TEOAE_Activity.drawTable(canvas, printDataNeg.leapsTable, textPaint, currentY, 0, pictureWidth) + lineInterval + 10;
        }

        // Crops the page to the rows actually used. currentY must not exceed the 2000-row page,
        // because Bitmap.createBitmap rejects a region that extends past its source.
        printBitmap = Bitmap.createBitmap(bmp, 0, 0, pictureWidth, currentY);
    }
}
