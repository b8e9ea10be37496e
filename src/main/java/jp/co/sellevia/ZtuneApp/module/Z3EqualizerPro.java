/*
 * Drives the pro graphic-equalizer screen. The user edits gain curves for 8 channels, which are
 * kept in SpGeqPro preferences, and the screen turns them into coefficient parameters with
 * mParamCalc and sends them over USB through mUsbService. Each channel has a working curve, a
 * committed "local" copy and a need-save flag: edits set the flag, saveGeqParamsTemp writes the
 * on-screen values into the working curves, and saveGeqParamsLocal commits them and sends a start
 * packet, 4 common packets and 8 channel packets on a worker thread. Leaving the screen by back or
 * a menu jump either saves first, or discards edits by restoring the local copies, and then sends
 * every channel the PRO curve added to the current memory's USER curve. onPause and onResume share
 * mApp flags with the save thread so that an interrupted save can be run again.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.brilerel.ztune.bean.MenuData;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.CommenUtil;
import com.brilerel.ztune.tools.util.DialogUtil;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.usb.accessory.UsbService;

import java.util.Arrays;

import jp.co.sellevia.ZtuneApp.R;

/**
 * Screen subclass that fills in the base equalizer's storage and coefficient hooks with SpGeqPro
 * data, and adds the SAVE button and the save, discard and merge sequences.
 */
public class Z3EqualizerPro extends Z3EqualizerBase {

    /**
     * Minimum time in milliseconds that the init and merge runs take, so the progress dialog stays
     * up. For example, if sending takes 300 ms, the run then sleeps 700 ms.
     */
    private static final long GEQ_PARAMS_INIT_TIME = 1000;

    /**
     * Request type of the last save: 1 exit, 2 save, 3 to 5 menu jumps. It is kept so that
     * onResume can restart an interrupted save with the same follow-up action.
     */
    private int mRequestType = 0;
    /**
     * Set to -1 when idle, 0 once a save has started, and 1 after the per-channel packets have
     * been sent. onPause asks for a resave only while this is 0.
     */
    private int mSendGeqProStatus = -1;
    /**
     * Set by onPause during a save. It stops the save thread from calling onSaveGeqProOk, so no
     * error, finish or jump happens on a paused screen, and the thread clears it at its end.
     */
    private boolean mIsSaveInterrupted = false;

    private Button mBtnSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_equalizer_pro);

        TAG = "Z3EqualizerPro";
        LogUtil.v(TAG, "onCreate");

        // 界面初始化
        initViews();
        // 数据初始化
        initData(new int[] {
            1,
            1,
            0,
            mApp.getZ3Ver(),
            1
        });
    }

    @Override
    protected void initViews() {
        super.initViews();

        mBtnSave = (Button) findViewById(R.id.btn_save);

        mBtnSave.setOnClickListener(this);

        // 初始时“保存”按钮状态
        mBtnSave.setEnabled(isNeedSave());
    }

    @Override
    protected void initData(int[] arrMenuFlags) {
        super.initData(arrMenuFlags);

        // 重新从SP中读取本地数据
        getSyncStatus(getSelectedSpeaker(mApp.getCurMemoryIndex()));
        // Restores which curve line was selected, as stored by setGeqProFreqSel when the screen
        // was last left or saved.
        setLineSelected(SpGeqPro.getGeqProFreqSel(this));

    }

    /**
     * 获取Sync LR状态
     * @param nChannel
     */
    private void getSyncStatus(int nChannel) {
        // 重新从SP中读取Sync LR开关状态
        mIsSyncLROpen = SpGeqPro.isSyncOpen(this, nChannel);
        // The view gets the stored state before the special case below can change it, so the view
        // and the field may end up different.
        mGeqView.setSyncLROpened(mIsSyncLROpen);

        if (!mIsSyncLROpen) {
            // sync lr 按钮设为disabled
            mBtnSyncLR.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_sync_lr_disabled), null, null, null);
            mBtnSyncLR.setTextColor(getResources().getColor(R.color.sync_lr_gray));
        }
        else {
            // sync lr 按钮设为enabled
            mBtnSyncLR.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_sync_lr_enabled), null, null, null);
            mBtnSyncLR.setTextColor(Color.WHITE);
        }

        // 特殊处理SW-R通道的Sync情况
        if (nChannel == 6 && isNeedCopy2SwR()) {
            // When channel 6 needs copying to SW-R, the field is forced off so that setNeedSave
            // and procSyncLR do not flag or mirror mOppoPos, while the view is still told that
            // sync is on.
            mIsSyncLROpen = false;
            mGeqView.setSyncLROpened(true);
        }
    }

    @Override
    protected void setNeedSave() {
        // 设置保存标志位
        MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
        // The menu flag of the selected speaker item serves as the channel id for the need-save
        // flag.
        SpGeqPro.setNeedSaveGeqProParams(this, menuData.getMenuFlag(), true);

        // 对于需要进行Sync LR操作的，同时设置保存标志位
        if (mIsSyncLROpen) {
            // With sync on, the partner channel mOppoPos has been edited too, so it is flagged as
            // well; otherwise its edits would not be written by saveGeqParamsTemp.
            SpGeqPro.setNeedSaveGeqProParams(this, mOppoPos, true);
        }

        // Any edit enables SAVE. Only onSaveGeqProOk and recoverParams disable it again.
        mBtnSave.setEnabled(true);
    }

    @Override
    protected void setNeedSave(int nChannelID) {
        // Flags one channel only and leaves the SAVE button as it is.
        SpGeqPro.setNeedSaveGeqProParams(this, nChannelID, true);
    }

    @Override
    protected void checkFirstRun() {
        // Only clears the first-run flag; nothing else depends on it here.
        if (SpGeqPro.isGeqProFirstRun(this)) {
            SpGeqPro.setGeqProFirstRun(this, false);
        }
    }

    @Override
    protected float[] getGeqFreqs(int nChannelID) {
        // Reads the working (not yet committed) curve of the channel, MAX_LINE_COUNT points long.
        return SpGeqPro.getGeqProFreqs(this, nChannelID, MAX_LINE_COUNT);
    }

    @Override
    protected void setGeqFreqs(int nChannelID, float[] arrGeqFreqs) {
        SpGeqPro.setGeqProFreqs(this, nChannelID, MAX_LINE_COUNT, arrGeqFreqs);
    }

    @Override
    protected void calcCoefParams(float[] arrGeqFreqs) {
        // Slot 0 of the gain array stays 0 and the curve is copied starting at slot 1, so curve
        // point 0 lands in mArrEqGain[1]. The parameter array is prefilled with 1.0 before the
        // calculation writes into it.
        Arrays.fill(mArrEqGain, 0.0f);
        Arrays.fill(mArrGeqParams, 1.0f);
        System.arraycopy(arrGeqFreqs, 0, mArrEqGain, 1, arrGeqFreqs.length);
        mParamCalc.ZTuneGeqMultiBandCalc(mArrEqGain, 33, 31, 0, 30, new float[33], new float[33], mArrGeqParams, MAX_PARAM_COUNT, new int[1], new int[1]);
        // mArrEqGainTotal gets the same one-slot offset; procSyncLR relies on this when it writes
        // mArrEqGainTotalOppo[i + 1].
        System.arraycopy(arrGeqFreqs, 0, mArrEqGainTotal, 1, arrGeqFreqs.length);
    }

    @Override
    protected void calcCoefParamsOppo(float[] arrGeqFreqs) {
        // Same steps as calcCoefParams, but the output goes to the partner arrays. mArrEqGain is
        // shared as scratch space, so the two calls must not overlap.
        Arrays.fill(mArrEqGain, 0.0f);
        Arrays.fill(mArrGeqParamsOppo, 1.0f);
        System.arraycopy(arrGeqFreqs, 0, mArrEqGain, 1, arrGeqFreqs.length);
        mParamCalc.ZTuneGeqMultiBandCalc(mArrEqGain, 33, 31, 0, 30, new float[33], new float[33], mArrGeqParamsOppo, MAX_PARAM_COUNT, new int[1], new int[1]);
        System.arraycopy(arrGeqFreqs, 0, mArrEqGainTotalOppo, 1, arrGeqFreqs.length);
    }

    @Override
    protected void enableSyncButton(boolean enabled) {
        // Hides the sync button entirely (GONE) instead of only greying it out.
        mBtnSyncLR.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getSelectedSpeaker(int nMemIdx) {
        // The memory index is ignored: the pro screen keeps a single speaker selection,
        // independent of memories.
        return SpGeqPro.getGeqProSpeakerType(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is closed first, even when the same speaker is picked again, in which case
        // nothing else happens.
        mPopSpeakerType.dismiss();

        if (mSpeakerAdapter.getSelPos() != position) {
            // Sync state is loaded for the new channel before the view is rebuilt.
            // procPositionChanged then saves the old channel's edits using the still-selected old
            // position.
            getSyncStatus(mSpeakerAdapter.getItem(position).getMenuFlag());

            // 保存过渡数据，并重新初始化GeqView
            procPositionChanged(position);

            // 将最终选择的扬声器信息存储本地
            MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
            // The selection is read back from the adapter after reinitGeqView, not taken from
            // position, so the stored speaker type matches what the adapter holds.
            SpGeqPro.setGeqProSpeakerType(this, menuData.getMenuFlag());
        }
    }

    /**
     * 初始化GEQ View
     * @param position
     */
    private void procPositionChanged(int position) {
        // 当前修改值存储、更新
        saveGeqParamsTemp();

        // 重新初始化控件
        reinitGeqView(position);
    }

    /**
     * 过渡数据保存
     */
    private void saveGeqParamsTemp() {
        // 保存GEQ过渡数据
        MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
        // Only flagged channels are written. An unflagged channel keeps its stored working curve
        // even if the view shows other values.
        int nCurPos = menuData.getMenuFlag();
        if (SpGeqPro.isNeedSaveGeqProParams(this, nCurPos)) {
            float[] arrGeqFreqs = new float[MAX_LINE_COUNT];
            for (int i = 0; i < MAX_LINE_COUNT; i++) {
                arrGeqFreqs[i] = mGeqData.getCur(i);
            }

            SpGeqPro.setGeqProFreqs(this, nCurPos, MAX_LINE_COUNT, arrGeqFreqs);
        }

        // The partner channel is written from mOppoGeqData under its own flag, which setNeedSave
        // and procSyncLR set when sync mirrors edits.
        if (SpGeqPro.isNeedSaveGeqProParams(this, mOppoPos)) {
            float[] arrGeqFreqs = new float[MAX_LINE_COUNT];
            for (int i = 0; i < MAX_LINE_COUNT; i++) {
                arrGeqFreqs[i] = mOppoGeqData.getCur(i);
            }

            SpGeqPro.setGeqProFreqs(this, mOppoPos, MAX_LINE_COUNT, arrGeqFreqs);
        }
    }

    @Override
    public void onUsbServiceConnected(UsbService usbService) {
        super.onUsbServiceConnected(usbService);

        // 进行一次GEQ PRO参数初始化
        GeqProParamsInit();
    }

    /**
     * 初始化GEQ PRO参数，进入GEQ PRO界面时，使用之前存储的参数进行一次所有通道参数初始化
     */
    private void GeqProParamsInit() {
        // Without USB, nothing is sent and no dialog is shown.
        if (isUsbConnect()) {
            // Runs on a worker thread because the sends and the minimum-time sleep would otherwise
            // block the UI thread.
            new Thread() {
                public void run() {
                    // 记录当前时间
                    long lCurTime = System.currentTimeMillis();

                    boolean result = true;

                    DialogUtil.attachProgressDialog("");

                    // Reset before the first send, as in the other send sequences.
                    resetSemForSave();

                    // Sends the working PRO curves of all 8 channels as they are, without adding
                    // USER curves, unlike GeqMergeParamsInit.
                    for (int i = 0; i < 8; i++) {
                        float[] arrGeqProFreqs = SpGeqPro.getGeqProFreqs(Z3EqualizerPro.this, i, MAX_LINE_COUNT);

                        float[] arrEqGain = new float[33];
                        float[] arrGeqFDParams = new float[MAX_PARAM_COUNT];

                        System.arraycopy(arrGeqProFreqs, 0,arrEqGain, 1, arrGeqProFreqs.length);
                        Arrays.fill(arrGeqFDParams, 1.0f);

                        mParamCalc.ZTuneGeqMultiBandCalc(arrEqGain, 33, 31, 0, 30, new float[33], new float[33], arrGeqFDParams, MAX_PARAM_COUNT, new int[1], new int[1]);

                        // Z3_FD gets frequency-domain parameters only. Any other version falls
                        // into the else branch, which also computes time-domain parameters.
                        if (mApp.getZ3Ver() == Z3_FD) { //SH-3000
                            if (!dealWithSH3000(getProChannelIdx(i), arrGeqFDParams)) {
                                // The first channel that cannot be sent stops the loop. result is
                                // only used for the log line below.
                                result = false;
                                break;
                            }
                        } 
                        else { //SH-3010
                        	// The gain array is rebuilt from the curve, so the time-domain
                        	// calculation starts from the same input whatever the frequency-domain
                        	// call left in it.
                        	Arrays.fill(arrEqGain, 0.0f);
                        	System.arraycopy(arrGeqProFreqs, 0,arrEqGain, 1, arrGeqProFreqs.length);
                        
                            float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
                            mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams, new int[1], new int[1]);
                            if (!dealWithSH3010(getProChannelIdx(i), arrGeqFDParams, arrGeqTDParams)) {
                                result = false;
                                break;
                            }
                        }

                    }

                    if (result) {
                        LogUtil.v(TAG, "GEQ PRO params init ok");
                    }

                    // Pads the run up to GEQ_PARAMS_INIT_TIME before removing the dialog.
                    long lTimeInterval = System.currentTimeMillis() - lCurTime;
                    if (lTimeInterval < GEQ_PARAMS_INIT_TIME) {
                        SystemClock.sleep(GEQ_PARAMS_INIT_TIME - lTimeInterval);
                    }

                    DialogUtil.detachProgressDialog();
                }

            }.start();
        }
    }

    /**
     * 处理SH3000的GEQ保存任务(使用之前存储的数据生成BOM参数，使用USB通路发送给Z3实际通道)
     * @param nChannelIdx
     * @param arrGeqParams
     * @return 发送状态
     */
    private boolean dealWithSH3000(int nChannelIdx, float[] arrGeqParams) {
        boolean isSent = false;
        // Fixed 18432-byte buffer. Only the first nPacketLen bytes returned by the packer are
        // sent.
        byte[] szPacket = new byte[18432];

        int nPacketLen = mParamCalc.AdjustGeqParamsPack(0, MAX_PARAM_COUNT, nChannelIdx, arrGeqParams, szPacket);

        LogUtil.v(TAG, "AdjustGeqParamsPack, len=" + nPacketLen);

        // The packet is built in any case but sent only when isSendAvailableForSave allows it. A
        // false return stops the loop in the caller.
        if (isSendAvailableForSave()) {
            mUsbService.sendData(szPacket, 0, nPacketLen);

            isSent = true;
        }

        return isSent;
    }


    /**
     * 处理SH3010的GEQ保存任务(使用之前存储的数据生成BOM参数，使用USB通路发送给Z3实际通道)
     * @param nChannelIdx
     * @param arrGeqFDParams
     * @param arrGeqTDParams
     * @return 发送状态
     */
    private boolean dealWithSH3010(int nChannelIdx, float[] arrGeqFDParams, float[] arrGeqTDParams) {
        boolean isSent = false;
        byte[] szPacket = new byte[18432];

        // Like dealWithSH3000, but the packet carries both the frequency-domain and the
        // time-domain parameter arrays.
        int nPacketLen = mParamCalc.AdjustGeqParamsPackFDTD(0, MAX_PARAM_COUNT, 0, 93, nChannelIdx, arrGeqFDParams, arrGeqTDParams, szPacket);

        LogUtil.v(TAG, "AdjustGeqParamsPackFDTD, len=" + nPacketLen);

        if (isSendAvailableForSave()) {
            mUsbService.sendData(szPacket, 0, nPacketLen);

            isSent = true;
        }

        return isSent;
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view id within the guard window are dropped, so SAVE cannot
        // open two confirmation dialogs.
        if (ButtonUtil.isFastDoubleClick(v.getId())) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_save:
                // SAVE按钮
                procSave();
                break;

            default:
                // Every other button is handled by the base screen.
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void procBack() {
        // With the help overlay open, back stops the help timer and closes the screen without
        // sending anything.
        if (mLayHelp.getVisibility() == View.VISIBLE) {
            // 停止AUTO HELP切换
            mGeqHelp.killTimer();

            // 关闭当前界面
            finish();
        }
        else {
            // No channel is flagged, so nothing needs confirming: the merged PRO and USER
            // parameters are sent, then the screen closes.
            if (!isNeedSave()) {
                // 对有效数据进行BOM化，发送，退出当前界面
                new Thread() {
                    public void run() {
                        DialogUtil.attachProgressDialog("");

                        GeqMergeParamsInit();

                        // The selection store and finish are posted to the UI thread. The dialog
                        // is detached on this worker thread right after posting, possibly before
                        // finish runs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 保存当前所选线条信息
                                SpGeqPro.setGeqProFreqSel(Z3EqualizerPro.this, mGeqView.getLineSelected());

                                // 关闭当前界面
                                finish();
                            }
                        });

                        DialogUtil.detachProgressDialog();

                    }

                }.start();
            }
            else {
                // There are pending edits. The first button saves with request type 1, which
                // finishes after success; the second discards the edits.
                DialogUtil.showMessage(R.string.tip_exit_equalizer_pro, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isUsbConnect()) {
                            // Without USB the save is not started; preSaveData marks that a save
                            // was wanted, and the connect dialog is shown instead.
                            mApp.setPreSaveData(true);

                            mConnectZ3Dialog = DialogUtil.showConnectZ3UnitDialog(R.string.error_usb_connection_no_ok, null);
                        }
                        else {
                            // 将当前数据保存到Z3实际通道
                            saveGeqParamsLocal(1);
                        }
                    }

                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Discard path: the flagged channels get their local curves back and their
                        // flags cleared before the merge, so the device receives the last
                        // committed values.
                        new Thread() {
                            public void run() {
                                DialogUtil.attachProgressDialog("");

                                mApp.setPreSaveData(false);

                                // 各通道使用之前的有效数据
                                disableSaveGeqProParams();

                                // 将当前BOM化参数发送，并直接退出当前GEQ PRO界面
                                GeqMergeParamsInit();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 保存当前所选线条信息
                                        SpGeqPro.setGeqProFreqSel(Z3EqualizerPro.this, mGeqView.getLineSelected());

                                        // 关闭当前界面
                                        finish();
                                    }
                                });

                                DialogUtil.detachProgressDialog();

                            }

                        }.start();
                    }
                });
            }
        }
    }

    /**
     * 当前GEQ值是否已更改，用于保存时判断是否有必要保存
     */
    private boolean isNeedSave() {
        // Scans the need-save flags of all 8 channels and stops at the first set one.
        boolean flag = false;

        for (int i = 0; i < 8; i++) {
            if (SpGeqPro.isNeedSaveGeqProParams(this, i)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * 对各通道数据（PRO与USER数据叠加）进行BOM化，并发送至Z3单元
     */
    private boolean GeqMergeParamsInit() {
        // 当前时间
        long lCurTime = System.currentTimeMillis();

        // Stays true only if every channel send succeeds; it is returned to the callers, which
        // ignore it.
        boolean result = true;

        if (isUsbConnect()) {
            resetSemForSave();

            // For each channel, the PRO curve is added point by point to the USER curve of the
            // current memory. For example, PRO 2.0 plus USER -1.5 sends 0.5 for that point.
            for (int i = 0; i < 8; i++) {
                float[] arrGeqProFreqs = SpGeqPro.getGeqProFreqs(Z3EqualizerPro.this, i, MAX_LINE_COUNT);
                float[] arrGeqUserFreqs = SpGeqUser.getGeqUserFreqs(Z3EqualizerPro.this, mApp.getCurMemoryIndex(), i, MAX_LINE_COUNT);

                float[] arrEqGain = new float[33];
                float[] arrGeqFDParams = new float[MAX_PARAM_COUNT];

                for (int j = 0; j < MAX_LINE_COUNT; j++) {
                    arrGeqProFreqs[j] += arrGeqUserFreqs[j];
                }

                System.arraycopy(arrGeqProFreqs, 0, arrEqGain, 1, arrGeqProFreqs.length);
                Arrays.fill(arrGeqFDParams, 1.0f);

                mParamCalc.ZTuneGeqMultiBandCalc(arrEqGain, 33, 31, 0, 30, new float[33], new float[33], arrGeqFDParams, MAX_PARAM_COUNT, new int[1], new int[1]);


                // Z3_FD sends frequency-domain parameters only, and Z3_FDTD adds time-domain ones.
                // For any other version this loop sends nothing and result stays true.
                if (mApp.getZ3Ver() == Z3_FD) { // SH-3000
                    if (!dealWithSH3000(getProChannelIdx(i), arrGeqFDParams)) {
                        result = false;
                        break;
                    }
                }
                else if (mApp.getZ3Ver() == Z3_FDTD) { // SH-3010
                    Arrays.fill(arrEqGain, 0.0f);
                    System.arraycopy(arrGeqProFreqs, 0, arrEqGain, 1, arrGeqProFreqs.length);

                    float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
                    mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams, new int[1], new int[1]);
                    if (!dealWithSH3010(getProChannelIdx(i), arrGeqFDParams, arrGeqTDParams)) {
                        result = false;
                        break;
                    }

                }

            }

            if (result) {
                LogUtil.v(TAG, "GEQ MERGE params init ok");
            }
        }
        else {
            // Without USB, the method returns at once, with no sends and no minimum-time sleep.
            return false;
        }

        // Minimum-time padding, as in GeqProParamsInit, so the caller's progress dialog stays
        // visible.
        long lTimeInterval = System.currentTimeMillis() - lCurTime;
        if(lTimeInterval < GEQ_PARAMS_INIT_TIME) {
            SystemClock.sleep(GEQ_PARAMS_INIT_TIME - lTimeInterval);
        }

        return result;
    }

    /**
     * 各通道恢复使用未更改的有效数据
     */
    private void disableSaveGeqProParams() {
        // Only flagged channels are rolled back; unflagged working curves already equal what was
        // committed.
        for (int i = 0; i < 8; i++) {
            if (SpGeqPro.isNeedSaveGeqProParams(this, i)) {
                // 将各通道需要保存的参数重新修改为之前有效数据
                float[] arrGeqFreqs = SpGeqPro.getGeqProFreqsLocal(this, i, MAX_LINE_COUNT);

                SpGeqPro.setGeqProFreqs(this, i, MAX_LINE_COUNT, arrGeqFreqs);

                // Clearing the flag makes isNeedSave false once all edited channels have been
                // rolled back.
                SpGeqPro.setNeedSaveGeqProParams(this, i, false);
            }
        }
    }

    /**
     * 保存参数到本地，同时发给Z3实际通道
     * @param nRequestType 1-退出；2-保存；3~5-跳转菜单页面
     */
    private void saveGeqParamsLocal(final int nRequestType) {
        // The save starts now, so the pending-save marker from the connect dialog path is cleared.
        mApp.setPreSaveData(false);

        // Stored in a field because onResume restarts the save with it after an interruption.
        mRequestType = nRequestType;
        // 0 means started; onPause requests a resave only in this state.
        mSendGeqProStatus = 0;

        new Thread() {
            public void run() {
                // The progress shows 12 steps: 4 common packets plus 8 channel packets.
                DialogUtil.attachProgressDialog(getString(R.string.tips_saving),
                        getString(R.string.tip_saving_percent, String.format("%d/%d", 0, 12)));

                // onPause checks this flag to detect that leaving the screen cut a save short.
                mApp.setSaving(true);

                // 保存数据到本地，自动BOM，传输数据到Z3
                // 将各通道数据覆盖之前的LOCAL数据
                saveGeqParamsTemp();

                // 从TEMP存储查找需要保存的数据，进行本地存储
                boolean[] isChanged = copyFromTemp2Local();

                // The steps run in order, and each one runs only if the previous one succeeded:
                // start packet, common packets, channel packets, then a final send-availability
                // check.
                boolean flag = geqProTransmitStart(isChanged);

                if (flag) {
                    flag = handleSaveCMParams(isChanged);
                }

                if (flag) {
                    flag = handleSaveGeqProParams();

                    // Set to 1 once the channel packets have been attempted, whether or not they
                    // succeeded. From then on, onPause does not request a resave.
                    mSendGeqProStatus = 1;
                }

                if (flag) {
                    flag = isSendAvailableForSave();
                }

                // GEQ PRO发送结束
                if (flag) {
                    // Need-save flags are cleared only when every step succeeded, so after a
                    // failure the edits stay flagged and SAVE can be tried again.
                    disableSaveGeqProFlags();
                }

                resetSemForSave();

                mApp.setSaving(false);

                DialogUtil.detachProgressDialog();

                // 调用结果回调函数，刷新界面
                if (!mApp.isNeedReSave() && !mIsSaveInterrupted) {
                    // Skipped when the save was interrupted or a resave is pending; the resumed
                    // save then reports the result.
                    onSaveGeqProOk(nRequestType, flag ? 1 : 0);
                }

                // Back to idle. The interrupt marker is cleared here so that the next save reports
                // normally.
                mSendGeqProStatus = -1;
                mIsSaveInterrupted = false;
            }

        }.start();
    }

    /**
     * 将各通道数据从TEMP存储复制到LOCAL存储，并查看哪些有变化，用于依次保存各通道。
     */
    private boolean[] copyFromTemp2Local() {
        // Index i is true when channel i was flagged and its working curve was copied into the
        // local copy. The flags themselves are left set here.
        boolean[] isChanged = new boolean[8];

        for (int i = 0; i < 8; i++) {
            if (SpGeqPro.isNeedSaveGeqProParams(this, i)) {
                // 本地存储临时数据
                float[] arrGeqFreqs = SpGeqPro.getGeqProFreqs(this, i, MAX_LINE_COUNT);
                SpGeqPro.setGeqProFreqsLocal(this, i, MAX_LINE_COUNT, arrGeqFreqs);

                isChanged[i] = true;
            }
        }

        return isChanged;
    }

    /**
     * 保存GEQ PRO参数之前，先将GEQ PRO相关信息发送给Z3单元
     * @param isChanged
     * @return
     */
    private boolean geqProTransmitStart(boolean[] isChanged) {
        // Always returns true: the start packet is sent without an availability check.
        boolean flag = true;

        int nChannelMask = 0;

        byte[] szPacket = new byte[128];

        // The bit mask covers indices 0..7. For example, channels 0 and 2 changed gives 0b101 = 5.
        for (int i = 0; i < 8; i++) {
            if (isChanged[i]) {
                nChannelMask |= (1 << i);
            }
        }

        // Makes sure mParamCalc is ready before packing, since this is the first packer call in
        // the save sequence.
        checkParamCalc();
        int nPacketLen = mParamCalc.GeqProTransmitStartPack(nChannelMask, szPacket);

        // Dumps the packet bytes to the log in hex.
        CommenUtil.printHexArray(szPacket, nPacketLen, TAG, 'e');

        // Reset right before this first send, so that the later isSendAvailableForSave checks
        // apply to the packets after it.
        resetSemForSave();

        mUsbService.sendData(szPacket, 0, nPacketLen);

        return flag;
    }

    /**
     * 保存GEQ PRO参数之前，先将前4项保存参数发送给Z3单元
     *
     * @param isChanged
     * @return 保存状态
     */
    private boolean handleSaveCMParams(boolean[] isChanged) {
        // Sends common items 0 to 3 through the base handleSave, with progress 0/12 to 3/12. It
        // stops at the first failure, so the result is false if any item fails.
        boolean flag = false;

        for (int i = 0; i < 4; i++) {
            DialogUtil.setProgressDialog(getString(R.string.tip_saving_percent, String.format("%d/%d", i, 12)));

            if (!(flag = handleSave(i, false))) {
                break;
            }
        }

        return flag;
    }

    /**
     * 保存GEQ PRO参数任务处理（发送给Z3单元）
     * @return
     */
    private boolean handleSaveGeqProParams() {
        // Progress runs from 4/12 to 11/12. All 8 channels are sent, not only the changed ones,
        // from the working curves that saveGeqParamsTemp just updated.
        for (int i = 0; i < 8; i++) {
            // 设置当前进度
            DialogUtil.setProgressDialog(getString(R.string.tip_saving_percent, String.format("%d/%d", i + 4, 12)));

            float[] arrEqGain = new float[33];
            float[] arrGeqFDParams = new float[MAX_PARAM_COUNT];

            // 直接读取之前数据计算BOM，存储本地，并OK当前通道
            Arrays.fill(arrEqGain, 0.0f);
            // Parameters are prefilled with 1.0 and the gain is zeroed before each channel, so
            // values from the previous channel cannot carry over.
            Arrays.fill(arrGeqFDParams, 1.0f);
            float[] arrGeqFreqs = SpGeqPro.getGeqProFreqs(Z3EqualizerPro.this, i, MAX_LINE_COUNT);
            System.arraycopy(arrGeqFreqs, 0, arrEqGain, 1, arrGeqFreqs.length);
            mParamCalc.ZTuneGeqMultiBandCalc(arrEqGain, 33, 31, 0, 30, new float[33], new float[33], arrGeqFDParams, MAX_PARAM_COUNT, new int[1], new int[1]);

            if (mApp.getZ3Ver() == Z3_FD) { // SH-3000
                // Returns at the first channel that cannot be sent; later channels are not
                // attempted.
                if (!dealWithSH1000(getProChannelIdx(i), arrGeqFreqs, MAX_LINE_COUNT, arrGeqFDParams, MAX_PARAM_COUNT)) {
                    return false;
                }
            }
            else if (mApp.getZ3Ver() == Z3_FDTD) { // SH-3010
                // A version other than Z3_FD or Z3_FDTD sends nothing in this loop, and the method
                // still returns true.
                float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
                Arrays.fill(arrEqGain, 0.0f);
                System.arraycopy(arrGeqFreqs, 0, arrEqGain, 1, arrGeqFreqs.length);
                mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams, new int[1], new int[1]);

                if (!dealWithSH1010(getProChannelIdx(i), arrGeqFreqs, MAX_LINE_COUNT, arrGeqFDParams, MAX_PARAM_COUNT, arrGeqTDParams, MAX_GEQ_TD_PARAMS_COUNT)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 处理SH1000的GEQ保存任务(使用PRO数据生成生产参数，使用USB通路发送给Z3)
     * @param nProChlIdx
     * @param arrGeqFreqs
     * @param nFreqsLen
     * @param arrGeqParams
     * @param nParamsLen
     * @return 发送状态
     */
    private boolean dealWithSH1000(int nProChlIdx, float[] arrGeqFreqs, int nFreqsLen, float[] arrGeqParams, int nParamsLen) {
        boolean isSent = false;
        byte[] szPacket = new byte[18432];

        // Both branches below are skipped without USB unless debug mode is on, in which case false
        // is returned.
        checkParamCalc();

        // 使用本地存储的参数进行BOM化，并存储
        if (isUsbConnect() || mApp.isDebug()) {
            // 生成生产BIN文件
            int nPacketLen = mParamCalc.SaveGeqParamsPack(1, 0, nProChlIdx, arrGeqFreqs, nFreqsLen, arrGeqParams, nParamsLen, szPacket);

            // In debug mode the packet is sent without asking isSendAvailableForSave.
            if (mApp.isDebug() || isSendAvailableForSave()) {
                // 将参数发送给Z3实际通道
                mUsbService.sendData(szPacket, 0, nPacketLen);

                isSent = true;
            }
        }

        return isSent;
    }

    /**
     * 处理SH1010的GEQ保存任务(使用PRO数据生成生产参数，使用USB通路发送给Z3)
     * @param nProChlIdx
     * @param arrGeqFreqs
     * @param nFreqsLen
     * @param arrGeqFDParams
     * @param nFDParamsLen
     * @param arrGeqTDParams
     * @param nTDParamsLen
     * @return 发送状态
     */
    private boolean dealWithSH1010(int nProChlIdx, float[] arrGeqFreqs, int nFreqsLen, float[] arrGeqFDParams, int nFDParamsLen, float[] arrGeqTDParams, int nTDParamsLen) {
        boolean isSent = false;
        byte[] szPacket = new byte[18432];

        checkParamCalc();

        // 使用本地存储的参数进行BOM化，并存储
        if (isUsbConnect() || mApp.isDebug()) {
            // 生成生产BIN文件
            int nPacketLen = mParamCalc.SaveGeqParamsPackFDTD(1, 0, nProChlIdx, arrGeqFreqs, nFreqsLen, arrGeqFDParams, nFDParamsLen, arrGeqTDParams, nTDParamsLen, szPacket);

            if (mApp.isDebug() || isSendAvailableForSave()) {
                // 将参数发送给Z3实际通道
                mUsbService.sendData(szPacket, 0, nPacketLen);

                isSent = true;
            }
        }

        return isSent;
    }

    /**
     * 数据保存成功回调函数，调用代码在线程内，此函数需要保证完成UI更新
     * @param nRequestType
     * @param nSaveResult
     */
    private void onSaveGeqProOk(final int nRequestType, int nSaveResult) {
        // Result 0 shows the error and leaves the screen and the SAVE button as they are, so the
        // user can retry.
        if (nSaveResult == 0) {
            // 保存失败后，发出提示
            DialogUtil.showError(R.string.error_save);
        }
        else {
            // 更新UI
            runOnUiThread(new Runnable() {
                // On success, SAVE is disabled, the line selection is stored, and then the request
                // type decides: 1 finishes, 2 stays, 3 to 5 jump to the menu pages.
                @Override
                public void run() {
                    // 设置保存按钮状态为disabled
                    mBtnSave.setEnabled(false);

                    // 保存当前所选线条信息
                    SpGeqPro.setGeqProFreqSel(Z3EqualizerPro.this, mGeqView.getLineSelected());

                    // 根据操作需要退出当前界面
                    if (nRequestType == 1) { // 返回
                        finish();
                    }
                    else if (nRequestType == 2) { // 保存
                        // do nothing
                    }
                    else if (nRequestType == 3) { // Notice
                        jump2Notice();
                    }
                    else if (nRequestType == 4) { // Speaker Setting
                        jump2SpeakerSetting();
                    }
                    else if (nRequestType == 5) { // Hands Free Mode
                        jump2HandsFreeMode();
                    }
                }
            });
        }
    }

    @Override
    protected void procSyncLR() {
        // Branches on mIsSyncLROpen as it stands after the base handling.
        super.procSyncLR();

        // 如果此时Sync LR设置为ON，需要将其他数据继续BOM化发送
        if (mIsSyncLROpen) {
            // Copies every curve point to the partner channel. The partner gain total uses the
            // same one-slot offset as calcCoefParams: point i goes to slot i + 1.
            for (int i = 0; i < MAX_LINE_COUNT; i++) {
                mOppoGeqData.setCur(i, mGeqData.getCur(i));

                getLinePosOppo(i);

                mArrEqGainTotalOppo[i + 1] = mOppoGeqData.getCur(i);
            }

            // The curves are identical, so the current channel's frequency-domain parameters are
            // reused for the partner instead of being recalculated.
            System.arraycopy(mArrGeqParams, 0, mArrGeqParamsOppo, 0, MAX_PARAM_COUNT);

            // 根据不同机型生成BOM，并发送给Z3单元
            if (mApp.getZ3Ver() == Z3_FD) { //SH-3000
                dealWithSH3000(getProChannelIdx(mOppoPos), 0, MAX_PARAM_COUNT, mArrGeqParamsOppo, true);
            }
            else if (mApp.getZ3Ver() == Z3_FDTD) { //SH-3010
				float[] arrEqGain = new float[33];
				float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];
				
				// Time-domain parameters for the partner are computed from its gain totals, copied
				// into a fresh 33-slot array from slot 1, with slot 0 left at 0.
				System.arraycopy(mArrEqGainTotalOppo, 1, arrEqGain, 1, MAX_LINE_COUNT);
				mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams, new int[1], new int[1]);
                dealWithSH3010(getProChannelIdx(mOppoPos), 0, MAX_PARAM_COUNT, mArrGeqParamsOppo, 0, 93, arrGeqTDParams, true);
            }

            // 设置当前另一声道需要保存
            SpGeqPro.setNeedSaveGeqProParams(this, mOppoPos, true);

            // The partner now differs from the committed data, so SAVE is enabled.
            mBtnSave.setEnabled(true);
        }
        else {
            // 关闭了Sync LR功能，将另一声道当前数据存储
            MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());

            // When sync is turned off, the partner's mirrored values are stored, but only if the
            // current channel has unsaved edits; otherwise the partner's working curve is left as
            // it is.
            if (SpGeqPro.isNeedSaveGeqProParams(this, menuData.getMenuFlag())) {
                float[] arrGeqFreqsOppo = new float[MAX_LINE_COUNT];

                for (int i = 0; i < MAX_LINE_COUNT; i++) {
                    arrGeqFreqsOppo[i] = mOppoGeqData.getCur(i);
                }

                // 将另一声道数据存储下来
                SpGeqPro.setGeqProFreqs(this, mOppoPos, MAX_LINE_COUNT, arrGeqFreqsOppo);

                // 另一声道设置为需要保存状态
                SpGeqPro.setNeedSaveGeqProParams(this, mOppoPos, true);
            }
        }

        // 保存Sync LR状态
        MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
        // Sync state is stored per channel, keyed by the selected speaker's menu flag, and
        // getSyncStatus reads it back.
        SpGeqPro.setSyncOpen(this, menuData.getMenuFlag(), mIsSyncLROpen);
    }

    @Override
    protected void resetCoefParams(float[] arrGeqTDParams){
        // Zeroes the gain totals, sets the frequency-domain parameters to 1.0, and fills the
        // caller's array with time-domain parameters computed from an all-zero gain curve.
        Arrays.fill(mArrEqGainTotal, 0.0f);
        Arrays.fill(mArrGeqParams, 1.0f);

        float[] arrEqGain = new float[33];
        Arrays.fill(arrEqGain, 0.0f);
        mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams, new int[1], new int[1]);

    }

    @Override
    protected void resetCoefParamsOppo(float[] arrGeqTDParams){
        // Same reset for the partner arrays.
        Arrays.fill(mArrEqGainTotalOppo, 0.0f);
        Arrays.fill(mArrGeqParamsOppo, 1.0f);

        float[] arrEqGain = new float[33];
        Arrays.fill(arrEqGain, 0.0f);
        mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams, new int[1], new int[1]);
    }

    /**
     * SAVE按钮操作
     */
    private void procSave() {
        // Asks for confirmation before saving with request type 2, which keeps the screen open
        // after success.
        DialogUtil.showMessage(R.string.tip_save_equalizer_pro, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the exit paths, debug mode also lets the save go ahead without USB.
                if (!isUsbConnect() && !mApp.isDebug()) {
                    mApp.setPreSaveData(true);

                    mConnectZ3Dialog = DialogUtil.showConnectZ3UnitDialog(R.string.error_usb_connection_no_ok, null);
                }
                else {
                    // 保存数据到本地，并传输数据到Z3
                    saveGeqParamsLocal(2);
                }
            }

        },new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears any pending-save marker left from an earlier connect prompt.
                mApp.setPreSaveData(false);
            }
        });
    }

    /**
     * 操作事件之前处理(BOM保存、恢复默认等)
     *
     * @param nRequestType
     */
    private void procMenuOperation(final int nRequestType) {
        // Same choice as procBack, but the follow-up is a menu jump: type 3, 4 or 5 after a save,
        // or after discarding and merging.
        if (isNeedSave()) {
            DialogUtil.showMessage(R.string.tip_exit_equalizer_pro, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isUsbConnect()) {
                        mApp.setPreSaveData(true);

                        mConnectZ3Dialog = DialogUtil.showConnectZ3UnitDialog(R.string.error_usb_connection_no_ok, null);
                    }
                    else {
                        // 将当前数据保存到Z3实际通道
                        saveGeqParamsLocal(nRequestType);
                    }
                }

            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread() {
                        public void run() {
                            DialogUtil.attachProgressDialog("");

                            mApp.setPreSaveData(false);

                            // 各通道使用之前的有效数据
                            disableSaveGeqProParams();

                            // 将当前BOM化参数发送，并跳转到相应页面
                            GeqMergeParamsInit();

                            // The dialog is removed before the jump is posted, so the next page
                            // does not open under the progress dialog.
                            DialogUtil.detachProgressDialog();

                            procJump(nRequestType);

                        }

                    }.start();
                }
            });
        }
        else {
            // 对有效数据进行BOM化，发送，跳转到相应页面
            new Thread() {
                public void run() {
                    DialogUtil.attachProgressDialog("");

                    GeqMergeParamsInit();

                    DialogUtil.detachProgressDialog();

                    procJump(nRequestType);

                }

            }.start();
        }
    }

    /**
     * 跳转到相应菜单页面
     * @param nRequestType
     */
    private void procJump(final int nRequestType) {
        // Runs on the UI thread because the jumps start other screens. Types other than 3 to 5 do
        // nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nRequestType == 3) { // Notice
                    jump2Notice();
                }
                else if (nRequestType == 4) { // Speaker Setting
                    jump2SpeakerSetting();
                }
                else if (nRequestType == 5) { // Hands Free Mode
                    jump2HandsFreeMode();
                }
            }
        });
    }

    /**
     * 跳转到Notice页面
     */
    private void jump2Notice() {
        // Calls the base handler directly. Calling this class's override would go back into
        // procMenuOperation and ask again.
        super.onNoticePressed();
    }

    /**
     * 跳转到Speaker Setting页面
     */
    private void jump2SpeakerSetting() {
        super.onSpeakerSettingPressed();
    }

    /**
     * 跳转到Hands Free Mode页面
     */
    protected void jump2HandsFreeMode() {
        super.onHandsFreeModePressed();
    }

    @Override
    protected void onNoticePressed() {
        // Menu presses pass through procMenuOperation, so pending edits are saved or discarded
        // before leaving.
        procMenuOperation(3);
    }

    @Override
    protected void onSpeakerSettingPressed() {
        procMenuOperation(4);
    }

    @Override
    protected void onHandsFreeModePressed() {
        // Hands-free mode is offered only on Z3_FDTD; on other versions the press is ignored.
        if (mApp.getZ3Ver() == Z3_FDTD) {
            procMenuOperation(5);
        }
    }

    @Override
    public void onEqualizerProPressed() {
        // do nothing
    }

    @Override
    protected void onUsbTestPressed() {
        // do nothing
    }

    @Override
    protected void recoverParams() {
        // After the base recovers the parameters, SAVE is disabled.
        super.recoverParams();

        // 设置“保存”按钮状态为disabled
        mBtnSave.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // On every pause, the on-screen values of the flagged channels are written into the
        // working curves, so they survive even if the screen is not resumed.
        saveGeqParamsTemp();

        // If a save is running, it is marked as interrupted, so the thread skips its result
        // callback.
        if (mApp.isSaving()) {
            // 当前正在保存，按Home键后返回当前界面，继续保存
            mIsSaveInterrupted = true;

            // A resave is requested only while the channel packets are not yet done (status 0).
            // Later, only the final check remains, so no resave is requested.
            if (mSendGeqProStatus == 0) {
                mApp.setNeedReSave(true);
            }

            // 保存锁存
            mApp.setSaveExit(true);

            // 打断USB发送任务
            mApp.releaseSemSend();
            // 销毁保存进度条
            DialogUtil.detachProgressDialog();
        }

    }

    /**
     * If the interrupted save left a resave request, it is cleared and the save runs again with
     * the stored request type.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mApp.isNeedReSave()) {
            // 重置USB发送保存锁存
            mApp.setNeedReSave(false);

            // 重新保存数据到本地，并传输数据到Z3
            saveGeqParamsLocal(mRequestType);
        }
    }

}
