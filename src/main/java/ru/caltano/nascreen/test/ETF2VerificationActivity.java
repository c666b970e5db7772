package ru.caltano.nascreen.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import caltano.nas.api.NasCommon;
import caltano.nas.api.NasOAE;
import caltano.nas.api.NasTymp;
import caltano.nas.api.inThreadCallback;

import ru.caltano.charts.BaseChart;
import ru.caltano.charts.ChartAxis;
import ru.caltano.charts.ChartPoint;
import ru.caltano.charts.ChartSeries;
import ru.caltano.charts.PointStyle;
import ru.caltano.nas.adapter.NasAdapter;
import ru.caltano.nascreen.App;
import ru.caltano.nascreen.ConfigurationUtils;
import ru.caltano.nascreen.ETF2_Model;
import ru.caltano.nascreen.R;
import ru.caltano.nascreen.TYMP_Activity;
import ru.caltano.nascreen.controls.ExSeekBar;
import ru.caltano.nascreen.db.ETF2Exam;

/**
 * Проверка ETF-2. Активность выполняет следующий сценарий:
 *  1. На экране показываются настройки начальных параметров
 *  2. Происходит проверка контроля ушного зонда (аналогично тимпанометрии)
 *  3. Происходит тест
 *  4. Рисуется график зависимости давления от времени
 *  5. (Опционально) Нажатием на кнопку "Стоп" можно зафиксировать конечную точку графика
 */

public class ETF2VerificationActivity extends Activity {

    private static final String TAG = "ETF-2 Verification";
    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class. All
     * posts from the device callback threads rely on that being the main thread, so that views and
     * dialogs are touched there.
     */
    private static final Handler handler = new Handler();

    // значения максимального и минимального давлений
    private static final int MIN_PRESSURE = 0;
    private static final int MAX_PRESSURE = 400;

    // константы индикации светодиодов
    private static final int LED_OFF = 0;
    private static final int LED_GREEN = 2;
    private static final int LED_YELLOW = 3;

    // константы отображения делений на осях графика
    private static final int MIN_CHART_HEIGHT = 5;
    private static final int MIN_HORIZONTAL_STEPS = 6;
    private static final int MIN_VERTICAL_STEPS = 5;

    // вью-элементы
    BaseChart chart; // график
    Button stopBtn;

    TextView eft2StatusTextView; // текст статуса в диалоге контроля зонда
    TextView currentPressureTextView; // тектовое поле с текущим давлением
    TextView stopPointPressureTextView; // текстовое поле со значением конечной точки
    RelativeLayout sealLayout; // layout, содержащий элементы диалога контроля зонда
    RelativeLayout pressurePumpingLayout; // layout, содержащий текст и прогресбар накачки давления
    ProgressBar sealProgressBar;
    ViewGroup mainLayout; // layout, содержащий весь интерфейс, кроме layout'а проверки зонда
    ExSeekBar startPressureSeekBar;
    TextView startPressureTextView;
    AlertDialog initSettingsDialog;
    AlertDialog sealErrorDialog;

    // NAS - интерфейсы
    NasCommon nasCommon;
    NasTymp nasTymp;
    NasOAE nasOAE;

    int startPressure = 300; // стартовое давление
    int pressureChangeSpeed = 50; // скорость смены давления, даПа/с
    int stimDuration; // время теста в сек.

    ETF2Exam.ETF2Point endPoint; // конечная точка

    // список точек давления за время теста
    ArrayList<ETF2Exam.ETF2Point> etf2Points = new ArrayList<>();

    // признак видимости экрана - по сути, признак того, что активность в приложении (не свернута)
    private volatile boolean isActivityVisible = false;

    // признак остановки приёма данных
    private boolean isReceivingStopped = false;

    // признак, что данные ещё не получены
    private boolean isBeforeValidData = true;

    private int pointsCount = 0; // кол-во точек
    private double timeBetweenPoints; // время между точками

    private boolean showInitDialog = true; // показать диалог инициализации (если true)

    private volatile ETF2_Model.ETF2Status status = ETF2_Model.ETF2Status.NotStarted; // статус проверки ETF-2
    private boolean showSealErrorDialog = false; // показать диалог ошибки зонда (если true)
    private boolean isUIInited = false;
    private boolean isVisibleStatusInSealErrorDialog = false; // показ статуса вместо сообщения об ошибке в диалоге зонда
    private String sealErrorStateMessage = ""; // сообщение об ошибке контроля зонда
    private volatile boolean isDeviceNotFound = false; // устройство не найдено или не подключено


    /**
     * Флаг нажатия на кнопку стоп.
     * Если кнопка нажата, то текущая точка сохраняется как endPoint.
     */
    volatile boolean wasStopTestBtnPressed = false;

    boolean isSet = false; // конечная точка установлена

    private ETF2_SealControlHelper sealControlHelper;



    // region ==================== Activity overridable methods ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigurationUtils.setScreenOrientation(this);

        setContentView(R.layout.activity_etf2_verification);

        mainLayout = (ViewGroup)findViewById(R.id.etf2MainLayout);
        sealLayout = (RelativeLayout)findViewById(R.id.etf2SealLayout);
        chart = (BaseChart)findViewById(R.id.chartETF2);
        stopBtn = (Button)findViewById(R.id.buttonStopTest);
        // Stop reacts on ACTION_DOWN rather than on click, so the end point is taken at the moment
        // of touch. The flag is volatile because the device callback thread reads it. Other
        // actions return false and are left to the button.
        stopBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stopBtnOff();
                        wasStopTestBtnPressed = true;
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });

        pressurePumpingLayout = (RelativeLayout)findViewById(R.id.etf2PressurePumpingLayout);
        sealProgressBar = (ProgressBar)findViewById(R.id.etf2StatusProgressBar);
        eft2StatusTextView = (TextView)findViewById(R.id.etf2StatusTextView);
        currentPressureTextView = (TextView)findViewById(R.id.currentPressureTextView);
        stopPointPressureTextView = (TextView)findViewById(R.id.leapDiffTextView);

        if (showInitDialog)
            showInitSettingsDialog();
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Set before renderUI and before any posted callback checks it, so UI updates resume as
        // soon as the activity is visible.
        isActivityVisible = true; // сигнал, что активность видна
        renderUI();

        // add broadcast receiver
        IntentFilter usbDetachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered in onStart and unregistered in onStop. While the activity is stopped, detach
        // events are not received.
        registerReceiver(usbDetachedReceiver, usbDetachedFilter);
    }



    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false; // активность больше не видна
        unregisterReceiver(usbDetachedReceiver);
    }

    // endregion ==================== Activity overridable methods ====================



    // region ==================== Main UI methods ====================

    /**
     * Обновляет текстовое поле текущего давления
     * @param currentPressure текущее давление
     */
    void updateCurrentPressureTV(String currentPressure){
        currentPressureTextView.setText(String.format("Текущее давление, даПа: %s", currentPressure));
    }

    /**
     * Обновляет текстовое поле давления в точке, где нажата кнопка стоп
     * @param diff давление в конечной точке
     */
    void updateStopPointPressureTV(int diff){
        String pressure = Integer.toString(diff);
        stopPointPressureTextView.setText(String.format("Давление в точке, даПа: %s", pressure));
    }


    /**
     * Получает строку, соответствующую установленному стартовому давлению
     * @return строка стартового давления
     */
    private String getStartPressureString(){
        String pressure = Integer.toString(startPressure);
        return getString(R.string.daPa, pressure);
    }


    /**
     * Инициализирует ползунок выбора стартового давления
     */
    void initStartPressureSeekBar(int minValue, int maxValue, int startValue){
        startPressureSeekBar.setMinValue(minValue);
        startPressureSeekBar.setMaxValue(maxValue);
        startPressureSeekBar.setValue(startValue);
    }


    void setFlagScreenOn(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    void clearFlagScreenOn(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Метод, выполняющийся при нажатии кнопки "назад" (возврат в меню)
     * @param view вью-объект кнопки назад
     */
    public void onBackBtnClick(View view){
        safeFinish();
    }


    /**
     * Отключает кнопку Стоп
     */
    void stopBtnOff(){
        stopBtn.setEnabled(false);
    }


    /**
     * Показывает стартовый диалог настроек для измерения ETF-2.
     * Если диалог ещё не создан, он создаётся при первом вызове
     */
    void showInitSettingsDialog(){

        if (initSettingsDialog != null){
            initSettingsDialog.show();
            return;
        }

        final View deviceSettingsView = View.inflate(this, R.layout.etf2_verification_settings_dialog, null);

        startPressureTextView = (TextView)deviceSettingsView.findViewById(R.id.startPressureTextView);
        startPressureTextView.setText(getStartPressureString());
        startPressureSeekBar = (ExSeekBar)deviceSettingsView.findViewById(R.id.startPressureSeekBar);
        initStartPressureSeekBar(MIN_PRESSURE, MAX_PRESSURE, startPressure);
        startPressureSeekBar.setValueChangedListener(new ExSeekBar.ValueChangedListener() {
            @Override
            public void OnValueChanged(int prevValue, int newValue, boolean fromUser) {
                // startPressure is read later by the test thread and by the chart scaling, which
                // happen only after OK.
                startPressure = newValue;
                startPressureTextView.setText(getStartPressureString());
            }
        });

        initSettingsDialog = new AlertDialog.Builder(this)
                .setView(deviceSettingsView)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onInitDialogYesClicked();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling happens before any device work has started, so a
                                // plain finish() is enough here.
                                clearFlagScreenOn();
                                dismissInitSettingsDialog();
                                finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The back key closes the screen like Cancel; nothing has started yet.
                        clearFlagScreenOn();
                        finish();
                    }
                })
                .create();

        // A touch outside does not close the dialog, so OK, Cancel or the back key (handled
        // like Cancel) always decides.
        initSettingsDialog.setCanceledOnTouchOutside(false);
        initSettingsDialog.show();

    } // end showInitSettingsDialog()


    void dismissInitSettingsDialog(){
        if (initSettingsDialog != null)
            initSettingsDialog.dismiss();
    }


    /**
     * Метод, вызываемый при нажатии на кнопку ОК в диалоге установки начальных настроек
     */
    public void onInitDialogYesClicked() {

        // With this flag cleared, renderUI dismisses the settings dialog instead of reopening it.
        showInitDialog = false; // больше не показывать окно при возврате на текущую активность

        // время изменения давления + 3 сек. запаса
        stimDuration = (startPressure / pressureChangeSpeed) + 3;

        Log.d(TAG, "stimDuration is " + stimDuration);

        // Status is still NotStarted here, so this shows the seal layout with its progress bar
        // while seal control starts.
        renderUI();

        getDeviceInterfaces();

        // A missing interface is treated as a missing device. safeFinish then skips every device
        // call and only finishes.
        if (nasCommon == null || nasTymp == null || nasOAE == null) {
            isDeviceNotFound = true;
            safeFinish();
        } else {
            startSealControl();
        }

    } // end onInitDialogYesClicked()


    /**
     * Получает ссылки на NAS-интерфейсы
     */
    private void getDeviceInterfaces() {
        // The device is reset before the interfaces are fetched, so each start works with fresh
        // interface objects.
        NasAdapter.resetDevice();
        nasCommon = NasAdapter.getNasCommonInterface();
        nasTymp = NasAdapter.getNasTympInterface();
        nasOAE = NasAdapter.getNasOAEInterface();
    }


    /**
     * Запускает контроль ушного зонда.
     * Ошибкой, которую следует обработать, может быть протечка в системе (состояние TympState.Leak).
     */
    private void startSealControl(){
        // The screen stays on from seal control through the test. It is cleared when the test
        // finishes, if the activity is visible at that moment, or when the settings dialog is
        // cancelled.
        setFlagScreenOn();
        // The helper is created once and reused by every seal control restart.
        if (sealControlHelper == null)
            sealControlHelper = new ETF2_SealControlHelper();
        sealControlHelper.startSealControl();
    }


    /**
     * Основной метод отрисовки интерфейса в соответствии с текущими данными состояния проверки зонда.
     * Должен вызываться каждый раз при изменении переменных, относящихся к статусу проверки ETF-2.
     */
    private void renderUI(){

        boolean showMessage = true; // показывать текст ошибки

        // показывать основной layout с шапкой
        boolean isMainLayoutVisible = status == ETF2_Model.ETF2Status.BeforeTest ||
                status == ETF2_Model.ETF2Status.Testing ||
                status == ETF2_Model.ETF2Status.Finished;

        // показывать layout контроля зонда
        boolean isSealLayoutVisible = status == ETF2_Model.ETF2Status.NotStarted ||
                status == ETF2_Model.ETF2Status.SealControl;

        // show corresponding layout
        setVisibleMainLayout(isMainLayoutVisible);
        setVisibleSealLayout(isSealLayoutVisible);

        if (isSealLayoutVisible) {
            // показ прогресбара в диалоге контроля зонда
            setVisibleSealProgressBar(!showSealErrorDialog);
        }
        else if (isMainLayoutVisible) {

            // The axes are built only once, because startPressure and stimDuration are fixed after
            // OK. For 300 daPa, yMax is 360 with a step of 50, and xMax is 9 s with a step of 1.
            // MIN_CHART_HEIGHT keeps yMax at 5 when the start pressure is 0.
            if (!isUIInited) {
                // calc вертикальной и горизонтальной границ, с учётом доп. пространства
                float xMax = stimDuration;
                float yMax = Math.max(MIN_CHART_HEIGHT, (float)startPressure * 1.2f);
                // calc размера шагов
                float stepSizeX = calcStepSize(xMax, MIN_HORIZONTAL_STEPS);
                float stepSizeY = calcStepSize(yMax, MIN_VERTICAL_STEPS);
                initChart(xMax, yMax, stepSizeX, stepSizeY);
                isUIInited = true;
            }

            // если тест окончен, то рисуем конечный график и устанавливаем текст давления = "-"
            if (status == ETF2_Model.ETF2Status.Finished){
                drawFinishedChart();
                updateCurrentPressureTV("-");
            }

            // в режиме BeforeTest показываем layout накачки давления
            boolean pumpingPressureVisibility = status == ETF2_Model.ETF2Status.BeforeTest;
            setVisiblePressurePumpingLayout(pumpingPressureVisibility);

            // показ кнопки "Стоп"
            boolean stopBtnVisibility = status == ETF2_Model.ETF2Status.Testing &&
                    !wasStopTestBtnPressed;
            setVisibleStopButton(stopBtnVisibility);

            // показ давления в конечной точке
            setVisibleDiffTextView(wasStopTestBtnPressed);
        }

        // Visibility follows the flag, so coming back to the activity before OK was pressed shows
        // the settings dialog again.
        if (showInitDialog)
            showInitSettingsDialog();
        else
            dismissInitSettingsDialog();

        // The dialog is shown before the setters below because they look up views inside it, and
        // sealErrorDialog must already exist.
        if (showSealErrorDialog) {
            showSealErrorDialog();
            setMessageSealErrorDialog(sealErrorStateMessage); // обновляем сообщение всегда, прогресбар будет виден/не виден
            // The error text is hidden whenever the status view is shown, so only one of the two
            // is visible at a time.
            setVisibleMessageInSealDialog(!isVisibleStatusInSealErrorDialog ? showMessage : false);
            setVisibleStatusInSealDialog(isVisibleStatusInSealErrorDialog);
        }
        else {
            dismissSealErrorDialog();
        }

    } // end renderUI()



    /**
     * Показывает или прячет layout накачки давления
     * @param visible true - показать layout
     */
    void setVisiblePressurePumpingLayout (boolean visible){
        if (visible){
            pressurePumpingLayout.setVisibility(View.VISIBLE);
        }
        else {
            pressurePumpingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Показывает диалог ошибки при контроле зонда.
     * Диалог содержит сообщение об ошибке и кнопку Выйти.
     */
    void showSealErrorDialog(){

        if (sealErrorDialog != null){
            sealErrorDialog.show();
            return;
        }

        View dialogView = View.inflate(this, R.layout.etf2_seal_error_dialog, null);
        sealErrorDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(getString(R.string.seal_control_error_header))
                .setNegativeButton(getString(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                safeFinish();
                            }
                        }).create();

        sealErrorDialog.setCanceledOnTouchOutside(false);
        sealErrorDialog.show();
    }


    /**
     * Безопасный выход из активности.
     * Метод, в отличие от обычного finish(), останавливает работу с устройством, если она была не завершена
     */
    void safeFinish() {
        // When the device is gone, no device call is made at all. A toast is shown only if the
        // test had not finished and there is a visible activity to show it in.
        if (isDeviceNotFound) {
            if (status != ETF2_Model.ETF2Status.Finished) {
                // если тест не завершён, и активность не свёрнута(т.е. есть причина показать тост) - показать тост
                if (isActivityVisible)
                    showDeviceDisconnectedToast();
            }
        }
        else {
            // остановить все работающие методы в отдельных потоках
            switch (status){
                case SealControl:
                    try {
                        sealControlHelper.sealStarter.join(4000);
                    } catch (InterruptedException e){
                        Log.e(TAG, "waiting for joining (seal) testStarter interrupted");
                    }
                    sealControlHelper.stopSeal();
                    break;
                case Testing:
                    try {
                        testStarter.join(4000);
                    } catch (InterruptedException e){
                        Log.e(TAG, "waiting for joining (test) testStarter interrupted");
                    }
                    stopTest();
                    break;
            }

            Log.i(TAG, "close device");
            if (nasCommon != null)
                nasCommon.closeDevice();
        }

        // if activity is visible - finish
        if (isActivityVisible) {
            Log.i(TAG, "finish activity");
            finish();
        }

    } // end safeFinish()


    /**
     * Отображает тост отключения устройства
     */
    void showDeviceDisconnectedToast(){
        Toast.makeText(this, R.string.device_not_connected, Toast.LENGTH_LONG).show();
    }


    /**
     * Устанавливает сообщение об ошибке контроля зонда
     * @param text текст сообщения
     */
    void setMessageSealErrorDialog(String text){
        // установка сообщения об ошибке
        TextView messageTV = (TextView)sealErrorDialog.findViewById(R.id.messageTV);
        messageTV.setText(text);
    }


    /**
     * Изменяет видимость статуса в диалоге ошибки
     * @param visible true - показать, false - спрятать
     */
    void setVisibleStatusInSealDialog(boolean visible){
        RelativeLayout sealLayout = (RelativeLayout)sealErrorDialog.findViewById(R.id.etf2StatusLayout);
        if (visible){
            sealLayout.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the view's space, so the dialog does not change size when the status
            // and the message are swapped.
            sealLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Изменяет видимость текста ошибки в диалоге ошибки контроля ушного зонда
     * @param visible true - показать, false - спрятать
     */
    void setVisibleMessageInSealDialog (boolean visible){
        TextView messageTV = (TextView)sealErrorDialog.findViewById(R.id.messageTV);
        if (visible){
            messageTV.setVisibility(View.VISIBLE);
        }
        else {
            messageTV.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Закрывает диалог ошибки контроля зонда
     */
    void dismissSealErrorDialog(){
        if (sealErrorDialog != null)
            sealErrorDialog.dismiss();
    }


    /**
     * Показать или убрать основной layout
     * @param visible true - показать, false - спрятать
     */
    void setVisibleMainLayout(boolean visible){
        if (visible)
            mainLayout.setVisibility(View.VISIBLE);
        else
            mainLayout.setVisibility(View.GONE);
    }


    /**
     * Показать или убрать layout контроля зонда
     * @param visible true - показать, false - спрятать
     */
    void setVisibleSealLayout(boolean visible){
        if (visible){
            sealLayout.setVisibility(View.VISIBLE);
        }
        else {
            sealLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Показать или убрать прогресбар контроля зонда
     * @param visible true - показать, false - спрятать
     */
    void setVisibleSealProgressBar(boolean visible){
        if (visible){
            sealProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            sealProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Показывает или прячет текстовое поле
     * @param visible true - показать
     */
    void setVisibleDiffTextView(boolean visible){
        if (visible) {
            stopPointPressureTextView.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the layout space reserved, so the surrounding views do not shift
            // when the value appears.
            stopPointPressureTextView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Показывает или прячет кнопку Стоп
     * @param visible true - показать
     */
    void setVisibleStopButton (boolean visible){
        if (visible) {
            stopBtn.setVisibility(View.VISIBLE);
        }
        else {
            stopBtn.setVisibility(View.INVISIBLE);
        }
    }

    // endregion ==================== Main UI methods ====================



    // region ==================== Graph Test methods ====================


    /**
     * Вычисляет размер шага в зависимости от кол-ва делений масштабной оси
     * @param length масштаб оси
     * @param minStepsNumber минимальное кол-во делений
     * @return размер шага
     */
    private float calcStepSize(float length, int minStepsNumber){

        // Picks the largest candidate that still gives at least minStepsNumber divisions. For
        // example, 360 with a minimum of 5 gives 50, since 360 / 100 = 3.6 is too few. If no
        // candidate fits, for instance a length of 3 with a minimum of 6, the step stays 1.
        float stepsCandidates[] = {1,2,5,10,20,50,100};
        float stepSize = stepsCandidates[0];

        for (int i = stepsCandidates.length - 1; i >= 0; i--){
            if ((length / stepsCandidates[i]) >= minStepsNumber){
                stepSize = stepsCandidates[i];
                break;
            }
        }

        return stepSize;
    }


    /**
     * Добавляет новую полученную от устройства точку в список точек
     * @param etf2Point добавляемая точка
     */
    private void addETF2Point(ETF2Exam.ETF2Point etf2Point){
        etf2Points.add(etf2Point);
        pointsCount = etf2Points.size();
    }


    /**
     * Отображает давление в конечной точке
     * @param etf2Point конечная точка
     */
    private void addPressureDiffValue(final ETF2Exam.ETF2Point etf2Point){
        // The end-point value is shown only if more than one point has been collected. The UI work
        // is posted because this runs on the callback thread.
        if (pointsCount > 1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateStopPointPressureTV(etf2Point.Pressure);
                    renderUI();
                }
            });
        }
    }


    /**
     * Проверяет, закончилось ли время теста
     * @param elapsedTime прошедшее с начала теста время
     * @return true - время теста прошло, пора закончить
     */
    private boolean hasTimeEnded(float elapsedTime) {
        // Strict comparison: a point taken exactly at stimDuration is still part of the test.
        return elapsedTime > stimDuration;
    }


    /**
     * Устанавливает статус проверки ETF-2 и состояние светодиодов в соответствии с этим статусом
     * @param etf2Status новый статус ETF-2
     */
    void setTestStatus(ETF2_Model.ETF2Status etf2Status){
        // Requires nasCommon to be non-null. It is called only from main-thread posts after the
        // interfaces have been obtained.
        status = etf2Status;

        switch (status){
            case SealControl:
                nasCommon.setLED(LED_YELLOW);
                break;
            case Testing:
                nasCommon.setLED(LED_GREEN);
                break;
            default:
                nasCommon.setLED(LED_OFF);
                break;
        }
    }


    /**
     * Осуществляет накачку давления до заданной точки и запускает тест.
     * Должен запускаться в отдельном потоке
     */
    private void runTest() {

        // Counters are reset before the callback is registered, so the first buffer recomputes the
        // point spacing.
        isReceivingStopped = false;
        isBeforeValidData = true;
        pointsCount = 0;

        NasAdapter.setContext(App.getContext());

        // The USB receiver may set isDeviceNotFound on the main thread while this thread sleeps.
        // The field is volatile, so each check sees that change and abandons the sequence before
        // the next device call.
        if (isDeviceNotFound) return;
        nasCommon.startInThread(callback); // start "background worker"


        if (isDeviceNotFound) return;
        nasCommon.microPowerON();
        // wait to charge micro power
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting for microPowerON() interrupted", e);
        }

        if (isDeviceNotFound) return;
        nasTymp.resetTympPressure();
        // wait to set pressure to 0 daPa
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting for resetTympPressure() interrupted", e);
        }

        if (isDeviceNotFound) return;
        nasTymp.valveControl(false);
        // wait to close valve
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting for valveControl() interrupted", e);
        }

        // pump to a stable pressure
        if (isDeviceNotFound) return;
        nasTymp.setTympPressure(startPressure);
        // wait to set to actual pressure
        try {
            // Gives the pump time to reach startPressure before the ramp starts.
            Thread.sleep(4500);
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting for setTympPressure() interrupted", e);
        }

        // change pressure from start pressure to 0 at the given speed
        if (isDeviceNotFound) return;
        nasTymp.setTympPressure(startPressure, 0, pressureChangeSpeed);

        if (isDeviceNotFound) return;
        nasTymp.startTymp();

        // Status changes and LED commands are posted so they run on the main thread, after all
        // start commands have been issued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // установка статуса и светодиодов
                setTestStatus(ETF2_Model.ETF2Status.Testing);
                Log.i(TAG, "ETF-2 test started");
                if (isActivityVisible)
                    renderUI();
            }
        });

    } // end runTest()


    /**
     * Обратный вызов при получении данных от устройства
     */
    inThreadCallback callback = new inThreadCallback() {
        @Override
        public void receiveBuffer(int buf[], long nBytes, int nstim, int StimType) {

            if (isReceivingStopped)
                // stop receiving due to time is ended
                return;

            // The low 16 bits hold the raw pressure code, offset by 2047 and scaled by 689.5/2048
            // into daPa, truncated toward zero. A code of 2047 gives 0, 4095 gives 689, and 0
            // gives -689.
            int pressure = (int) (((buf[0] & 0xFFFF) - 2047) * 689.5 / 2048);

            // change pressure textview
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isActivityVisible)
                        updateCurrentPressureTV(Integer.toString(pressure));
                }
            });

            // set time delta between points
            if (isBeforeValidData) {
                // Computed once, from the first buffer of the run. Word 0 is the pressure/state
                // word, so nBytes - 1 samples span one point. For example, 513 words at 8000 Hz
                // give 0.064 s per point.
                timeBetweenPoints = (double)(nBytes - 1) / nasOAE.getSampleFreq();
                isBeforeValidData = false;
            }

            // Time is taken before the increment, so the first point sits at 0 s and point n sits
            // at n * timeBetweenPoints.
            float timeValue = (float)(pointsCount * timeBetweenPoints);

            pointsCount++;

            ETF2Exam.ETF2Point etf2Point = new ETF2Exam.ETF2Point(timeValue, pressure);
            addETF2Point(etf2Point);

            // unfinished chart draw
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // draw unfinished chart
                    if (isActivityVisible)
                        drawUnfinishedChart();
                }
            });

            // при нажатии на кнопку Стоп
            if (wasStopTestBtnPressed && !isSet){
                endPoint = etf2Point;
                addPressureDiffValue(etf2Point);
                isSet = true;
            }

            // time is ended
            if (hasTimeEnded(timeValue)) {
                isReceivingStopped = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "ETF-2 test finished successfully");
                        if (isActivityVisible)
                            clearFlagScreenOn();
                        stopTest(); // останавливаем тест
                        Log.i(TAG, "close device");
                        nasCommon.closeDevice();
                        setTestStatus(ETF2_Model.ETF2Status.Finished); // установка статуса и лампочек
                        if (isActivityVisible)
                            renderUI();
                    }
                });
            }

        } // end receiveBuffer()


        @Override
        public void postFunction() {
        }
    };

    /**
     * Created once per activity instance and started from onSealControlFinished. A Java Thread
     * cannot be started twice, so a second start() on it throws IllegalThreadStateException.
     */
    private Thread testStarter = new Thread(new Runnable() {
        @Override
        public void run() {
            runTest();
        }
    });



    /**
     * Останавливает выполнение всех методов для проверки ETF-2
     */
    private void stopTest() {

        Log.i(TAG, "stop tymp");
        // Stops data delivery first, then the tymp measurement, then OAE input after a short 10 ms
        // pause, mirroring stopSeal.
        nasCommon.stopInThread();
        nasTymp.stopTymp();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting for stopTymp interrupted", e);
        }
        nasOAE.stopIN();

    } // end stopTest()


    /**
     * Выполняется, если устройство не найдено (не подключено)
     */
    private void handleDeviceNotFound(){
        isDeviceNotFound = true;
        // если проверка не окончена, то завершаем безопасно
        if (status != ETF2_Model.ETF2Status.Finished) {
            safeFinish();
        }
    }

    // endregion ==================== Graph Test methods ====================


    // region ==================== Graph rendering methods ====================


    /**
     * Инициализация графика
     *
     * @param xMax максимальное значение по оси абсцисс
     * @param yMax максимальное значение по оси ординат
     * @param stepSizeX шаг делений по оси абсцисс
     * @param stepSizeY шаг делений по оси ординат
     */
    void initChart(float xMax, float yMax, float stepSizeX, float stepSizeY){
        chart.getBottomAxis().setMinMax(0, xMax);
        chart.getLeftAxis().setMinMax(0, yMax);
        chart.getBottomAxis().setLabelFormat("%.0f");
        chart.getLeftAxis().setLabelFormat("%.0f");

        chart.getBottomAxis().setForcedStep(stepSizeX);
        chart.getLeftAxis().setForcedStep(stepSizeY);

        chart.setRightMargin(7);

        final Resources r = App.getContext().getResources();
        int color = r.getColor(R.color.chartBackgroundColor);
        chart.setBackColor(color);

        DashPathEffect gridEffect = new DashPathEffect(new float[] {1,5}, 0);
        chart.getGridPen().setPathEffect(gridEffect);

        chart.setDrawAxisTicks(true);

        // set axes caption
        chart.getBottomAxis().setLabel(" " + getResources().getString(R.string.sec_str));
        String leftAxisLabel = getResources().getString(R.string.daPa_str);
        chart.getLeftAxis().setLabel(leftAxisLabel);

        chart.setDrawAxesLabelFilter(new BaseChart.DrawAxesLabelFilter() {
            @Override
            public boolean doFilter(ChartAxis chartAxis, float labelValue) {
                return true;
            }
        });

    } // end initChart()


    /**
     * Рисует на графике конечную точку
     */
    private void drawEndPoint() {
        final ChartSeries etf2Series = new ChartSeries();
        etf2Series.setPointStyle(PointStyle.Circle);
        etf2Series.setColor(Color.BLUE);
        etf2Series.addPoint(new ChartPoint(endPoint.Time, endPoint.Pressure));
        chart.addSeries(etf2Series);
    }


    /**
     * Рисует конечный график
     */
    private void drawFinishedChart() {
        // стандартные действия по отрисовке - в данном случае, конечного графика
        ChartSeries etf2Series = new ChartSeries();
        fillSeriesWithData(etf2Series, true);
        // The whole series is rebuilt and replaced on every update, so each redraw walks all
        // points collected so far.
        removeAllSeries();
        drawSeries(etf2Series);

        // дополнительно рисуем конечную точку, если она установлена
        if (endPoint != null)
            drawEndPoint();
    }


    /**
     * Рисует незавершённый график
     */
    private void drawUnfinishedChart(){
        // стандартные действия по отрисовке - в данном случае, незавершённого графика
        ChartSeries etf2Series = new ChartSeries();
        fillSeriesWithData(etf2Series, false);
        removeAllSeries();
        drawSeries(etf2Series);

        // дополнительно рисуем конечную точку, если она установлена
        if (endPoint != null)
            drawEndPoint();
    }


    /**
     * Добавить в ряд графика все считанные точки
     * @param etf2Series ряд графика
     * @param finished true - взять все точки из списка
     */
    private void fillSeriesWithData(ChartSeries etf2Series, boolean finished){
        // A finished chart uses every stored point. A running chart uses the counter written by
        // the callback thread.
        int pointsCount = finished ? etf2Points.size() : Math.min(this.pointsCount, etf2Points.size()); // ровно настолько участков, сколько и считанных точек времени
        for (int i = 0; i < pointsCount; i++){
            ETF2Exam.ETF2Point etf2Point = etf2Points.get(i);
            etf2Series.addPoint(new ChartPoint(etf2Point.Time, etf2Point.Pressure));
        }
    }


    /**
     * Рисует готовую коллекцию точек
     * @param etf2Series ряд для отрисовки
     */
    private void drawSeries(ChartSeries etf2Series){
        float lineStrokeWidth = 2.0f;
        int lineColor = TYMP_Activity.RIGHT_EAR_COLOR;

        initSeries(etf2Series, lineColor, lineStrokeWidth);

        chart.addSeries(etf2Series);
    }


    /**
     * Удаляет все ряды с графика
     */
    void removeAllSeries() {
        for (int i = chart.getSeriesCount() - 1; i >= 0; i--) {
            chart.removeSeries(i);
        }
    }


    /**
     * Задаёт толщину и цвет линии ряда.
     * @param s ряд
     * @param color цвет линии
     * @param strokeWidth толщина линии
     */
    void initSeries(ChartSeries s, int color, float strokeWidth){
        s.setColor(color);
        s.setStrokeWidth(strokeWidth);
    }

    // endregion ==================== Graph rendering ====================



    public void onSealControlStarted() {

        if (showSealErrorDialog)
            isVisibleStatusInSealErrorDialog = true;

        if (isActivityVisible)
            renderUI();
    }



    public void onSealControlFinished() {
        Log.i(TAG, "Seal control finished successfully");

        showSealErrorDialog = false;
        // BeforeTest falls into the default LED branch, so the LED turns off while the test
        // pressure is being pumped.
        setTestStatus(ETF2_Model.ETF2Status.BeforeTest); // проверка окончательно сделана

        if (isActivityVisible) {
            // работа с UI
            renderUI();
            // The test is started only while the activity is visible. Otherwise status stays
            // BeforeTest with nothing running.
            testStarter.start();
        }
    }



    public void onSealControlError(TYMP_Activity.TympState state) {
        sealErrorStateMessage = TYMP_Activity.tympStateToString(state); // задаём сообщение об ошибке
        isVisibleStatusInSealErrorDialog = false;
        showSealErrorDialog = true;
        if (isActivityVisible)
            renderUI();
    }



    /**
     * Класс, упрощающий контроль ушного зонда для данного класа
     */
    class ETF2_SealControlHelper {

        private static final String TAG = "ETF-2 verification Seal";
        private static final int START_PRESSURE = 200;
        private static final int SIGNAL_FREQ = 226;
        private boolean isReceivingStopped = false;
        public Thread sealStarter;
        private boolean isLeakDetected = false;
        private boolean isBlockDetected = false;

        /**
         * Sentinel below any reachable pressure. It marks that no previous sample exists, so the
         * first sample seeds the filter. prevPressure is not reset in startSealControl, so the
         * filter state carries over across restarts.
         */
        private final int UNREAL_PRESSURE = -1000; ///// used to calc correction signal shift
        private double prevPressure = UNREAL_PRESSURE; ///// used to calc correction signal shift




        inThreadCallback sealControlCallback = new inThreadCallback() {
            @Override
            public void receiveBuffer(int buf[], long nBytes, int nstim, int StimType) {

                if (isReceivingStopped)
                    // stop receiving due to leak, blocking or completed check
                    return;

                // Same raw-to-daPa conversion as in the test callback. A code of 2047 gives 0 daPa
                // and 4095 gives 689 daPa, before smoothing is applied.
                int iPressure = (int) (((buf[0] & 0xFFFF) - 2047) * 689.5 / 2048);
                iPressure = correctPressure(iPressure);
                // Bits 16..23 of the first word carry the device state code, which is decoded
                // separately from the pressure in the low 16 bits.
                int stateByte = (buf[0] >> 16) & 0xFF;
                TYMP_Activity.TympState state = TYMP_Activity.codeToState(stateByte);

                Log.d(TAG, "pressure is " + iPressure + ", state is " + state);

                if (state == TYMP_Activity.TympState.Leak) {
                    isLeakDetected = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSealControlError(TYMP_Activity.TympState.Leak);
                        }
                    });
                    finishOrRestartSealControl();
                }
                else if (state == TYMP_Activity.TympState.WorkMode &&
                        (Math.abs(iPressure) <= Math.abs(START_PRESSURE))){

                    double earVolume = calcEarVolume(buf, nBytes);
                    if (TYMP_Activity.isBlocking(earVolume)) {
                        isBlockDetected = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSealControlError(TYMP_Activity.TympState.Blocked);
                            }
                        });
                    }

                    finishOrRestartSealControl();
                }

            } // end receiveBuffer()


            private double calcEarVolume(int[] buf, long nBytes) {
                // Word 0 of the buffer is the pressure/state word, so the signal is the remaining
                // nBytes - 1 words.
                int[] signal = new int[(int) nBytes - 1];
                System.arraycopy(buf, 1, signal, 0, signal.length);
                int freqIndex = nasTymp.getTestFreqIndex();
                // calc ear volume
                return TYMP_Activity.calcVolume(signal, freqIndex);
            }


            private void finishOrRestartSealControl(){
                // Set first so any buffer delivered while the stop is still pending returns
                // immediately and does not post a second error, stop or restart.
                isReceivingStopped = true;

                // останавливаемся здесь, рестарт происходит в главном потоке
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // wait to complete seal thread
                        try {
                            sealStarter.join(4000);
                        } catch (InterruptedException e){
                            Log.e(TAG, "waiting for joining sealStarter interrupted");
                        }
                        stopSeal();
                    }
                });

                // Runnables posted to one Handler run in order. The stopSeal post above therefore
                // runs before closeDevice and the restart below, whether the check passed or
                // failed.
                if (isLeakDetected || isBlockDetected){
                    Log.w(TAG, "Restarting seal control");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The device is closed before restarting because runSeal reopens it
                            // with openDevice at the start of every seal control pass.
                            nasCommon.closeDevice();
                            startSealControl();
                        }
                    });
                }
                else {
                    // завершаем успешно
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSealControlFinished();
                        }
                    });
                }
            }


            @Override
            public void postFunction() {
            }
        }; // end sealControlCallback



        /**
         * Запускает контроль ушного зонда.
         */
        public void startSealControl() {
            // Flags are cleared and a new thread is created on every start, because a finished
            // Thread cannot be restarted.
            isReceivingStopped = false;
            isLeakDetected = false;
            isBlockDetected = false;
            sealStarter = new Thread(new Runnable() {
                @Override
                public void run() {
                    runSeal();
                }
            });
            sealStarter.start();
        }



        /**
         * Собственно процедура теста зонда.
         * Должна запускаться в отдельном потоке
         */
        private void runSeal() {

            if (isDeviceNotFound) return;
            nasCommon.openDevice();
            if (isDeviceNotFound) return;
            nasCommon.microPowerON();

            // wait to charge micro power
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(TAG, "waiting for microPowerON() interrupted", e);
            }

            if (isDeviceNotFound) return;
            // Ramps from 250 to 0 daPa at 250 daPa/s, about 1 s, while the callback watches for a
            // leak or for the pressure to come back within 200 daPa of zero.
            nasTymp.setTympPressure(250, 0, 250);

            if (isDeviceNotFound) return;
            nasTymp.setTympFreq(SIGNAL_FREQ);

            // The callback is registered before startTymp so that the first buffers after the
            // start are delivered to it.
            nasCommon.startInThread(sealControlCallback); // start "background worker"
            nasTymp.startTymp();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    setTestStatus(ETF2_Model.ETF2Status.SealControl); // контроль зонда начат

                    onSealControlStarted();
                }
            });

        } // end runSeal()



        private int correctPressure(int pressure) {
            if (prevPressure <= UNREAL_PRESSURE)
                prevPressure = pressure;
            // The smoothing factor is passed to TYMP_Activity.correctPressure together with the
            // previous output.
            double alfa = 0.7;
            // корректируем текущее давление с учётом предыдущего значения
            double outPressure = TYMP_Activity.correctPressure(pressure, prevPressure, SIGNAL_FREQ, alfa);
            prevPressure = outPressure; // переходим на следующий шаг
            return (int)outPressure;
        }



        /**
         * Останавливает выполнение всех методов для контроля зонда
         */
        public void stopSeal() {
            Log.i(TAG, "stop tymp");
            nasCommon.stopInThread();
            nasTymp.stopTymp();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e(TAG, "waiting for stopTymp interrupted", e);
            }
            nasOAE.stopIN();
        }


    } // end class ETF2_SealControlHelper




    // region ==================== BroadcastReceiver ====================


    /** Receiver for USB disconnected event. **/
    private final BroadcastReceiver usbDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The filter admits only this action, so the check is a guard against any other intent
            // reaching the receiver.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                handleDeviceNotFound();
            }
        }
    };

    // endregion ==================== BroadcastReceiver ====================

}
