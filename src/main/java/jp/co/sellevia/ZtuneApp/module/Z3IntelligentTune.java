/*
 * Presents four sound-effect settings as button groups and sends each chosen level to a connected
 * USB device. Each group's listener turns the pressed button into an index. A matching
 * dealWithSH6000 method stores that index through mApp in a fixed slot (0 sound restorer, 1
 * virtual bass, 2 reverb control, 3 tone filter). If USB is connected, that method then has
 * mParamCalc build a packet and sends it through mUsbService. initData and recoverParams read the
 * same slots back, clamp them and select the matching buttons, so initViews must run first to
 * create the groups.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.CommenUtil;
import com.brilerel.ztune.tools.view.MyButtonGroup;

import jp.co.sellevia.ZtuneApp.BaseActivity;
import jp.co.sellevia.ZtuneApp.R;

public class Z3IntelligentTune extends BaseActivity{

    /**
     * Current selection per group, as the button's position in its id array: 0 to 3 for the first
     * three groups, and 0 to 4 for the tone filter, where 2 is the off button.
     */
    private byte        mSRIdx = 0;
    private byte		mVBIdx = 0;
    private byte		mRCIdx = 0;
    private byte		mTFIdx = 0;

    private MyButtonGroup 	            mBtnGroupSoundRestorer;
    private MyButtonGroup		        mBtnGroupVirtualBass;
    private MyButtonGroup   			mBtnGroupReverbControl;
    private MyButtonGroup	   		    mBtnGroupToneFilter;

    /**
     * Each flag lets the first callback of its group through even when the previous and current
     * ids match, so the first selection is always stored and sent; the flag is cleared after that
     * first handling.
     */
    private boolean mIsSRFirstSet = true;
    private boolean mIsVBFirstSet = true;
    private boolean mIsRCFirstSet = true;
    private boolean mIsTFFirstSet = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_intelligent_tune);
        TAG = "Z3IntelligentTune";
        // Views are built before initData, which calls setSelected on the button groups and would
        // otherwise hit null fields.
        initViews();

        // The fourth flag comes from the Z3 version reported by mApp; the other four are fixed.
        int[] iMenuFlags = new int[]{0, 1, 1, mApp.getZ3Ver(), 1};
        initData(iMenuFlags);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initBtnGroupSoundRestorer();
        initVirtualBass();
        initReverbControl();
        initToneFilter();
    }

    private void initBtnGroupSoundRestorer(){
        try {
            mBtnGroupSoundRestorer = new MyButtonGroup(this,
                    new int[]{
                            R.id.btn_sound_restorer_off,
                            R.id.btn_sound_restorer_low,
                            R.id.btn_sound_restorer_mid,
                            R.id.btn_sound_restorer_high}
            );
            mBtnGroupSoundRestorer.setClickListener(new MyButtonGroup.ButtonGroupClickListener() {
                @Override
                public void onClick(int nPrevBtnId, int nCurBtnId) {
                    // After the first handling, pressing the already selected button does nothing,
                    // which avoids a repeated store and USB send.
                    if(nCurBtnId != nPrevBtnId || mIsSRFirstSet){
                        switch(nCurBtnId){
                            case R.id.btn_sound_restorer_off:
                                mSRIdx = 0;
                                break;
                            case R.id.btn_sound_restorer_low:
                                mSRIdx = 1;
                                break;
                            case R.id.btn_sound_restorer_mid:
                                mSRIdx = 2;
                                break;
                            case R.id.btn_sound_restorer_high:
                                mSRIdx = 3;
                                break;
                            // An unknown id keeps the previous index, which is then stored and
                            // sent again.
                            default: break;
                        }
                        dealWithSH6000_SR(mSRIdx);
                        mIsSRFirstSet = false;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initVirtualBass(){
        try {
            mBtnGroupVirtualBass = new MyButtonGroup(this,
                    new int[]{
                            R.id.btn_virtual_bass_off,
                            R.id.btn_virtual_bass_low,
                            R.id.btn_virtual_bass_mid,
                            R.id.btn_virtual_bass_high}
            );
            mBtnGroupVirtualBass.setClickListener(new MyButtonGroup.ButtonGroupClickListener() {
                @Override
                public void onClick(int nPrevBtnId, int nCurBtnId) {
                    if(nCurBtnId != nPrevBtnId || mIsVBFirstSet){
                        switch(nCurBtnId){
                            case R.id.btn_virtual_bass_off:
                                mVBIdx = 0;
                                break;
                            case R.id.btn_virtual_bass_low:
                                mVBIdx = 1;
                                break;
                            case R.id.btn_virtual_bass_mid:
                                mVBIdx = 2;
                                break;
                            case R.id.btn_virtual_bass_high:
                                mVBIdx = 3;
                                break;
                            default: break;
                        }
                        dealWithSH6000_VB(mVBIdx);
                        mIsVBFirstSet = false;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initReverbControl(){
        try {
            LinearLayout layReverbControl = (LinearLayout) findViewById(R.id.linearlayout_reverb_control);
            // INVISIBLE rather than GONE keeps the row's space in the layout; the button group
            // below is created either way.
            layReverbControl.setVisibility(mApp.isTDEnable()?View.INVISIBLE:View.VISIBLE);

            mBtnGroupReverbControl = new MyButtonGroup(this,
                    new int[]{
                            R.id.btn_reverb_control_off,
                            R.id.btn_reverb_control_low,
                            R.id.btn_reverb_control_mid,
                            R.id.btn_reverb_control_high}
            );
            mBtnGroupReverbControl.setClickListener(new MyButtonGroup.ButtonGroupClickListener() {
                @Override
                public void onClick(int nPrevBtnId, int nCurBtnId) {
                    if(nCurBtnId != nPrevBtnId || mIsRCFirstSet){
                        switch(nCurBtnId){
                            case R.id.btn_reverb_control_off:
                                mRCIdx = 0;
                                break;
                            case R.id.btn_reverb_control_low:
                                mRCIdx = 1;
                                break;
                            case R.id.btn_reverb_control_mid:
                                mRCIdx = 2;
                                break;
                            case R.id.btn_reverb_control_high:
                                mRCIdx = 3;
                                break;
                            default: break;
                        }
                        dealWithSH6000_RC(mRCIdx);
                        mIsRCFirstSet = false;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToneFilter(){
        try {
            LinearLayout layToneFilter = (LinearLayout) findViewById(R.id.linearlayout_tone_filter);
            layToneFilter.setVisibility(mApp.isTDEnable()?View.INVISIBLE:View.VISIBLE);

            // The order runs from vivid2 to vintage2 with off in the middle, so index 2 is the off
            // button and is the fallback used when a stored value is out of range.
            mBtnGroupToneFilter = new MyButtonGroup(this,
                    new int[]{
                            R.id.btn_tone_filter_vivid2,
                            R.id.btn_tone_filter_vivid1,
                            R.id.btn_tone_filter_off,
                            R.id.btn_tone_filter_vintage1,
                            R.id.btn_tone_filter_vintage2}
            );
            mBtnGroupToneFilter.setClickListener(new MyButtonGroup.ButtonGroupClickListener() {
                @Override
                public void onClick(int nPrevBtnId, int nCurBtnId) {
                    if(nCurBtnId != nPrevBtnId || mIsTFFirstSet){
                        switch(nCurBtnId){
                            case R.id.btn_tone_filter_vivid2:
                                mTFIdx = 0;
                                break;
                            case R.id.btn_tone_filter_vivid1:
                                mTFIdx = 1;
                                break;
                            case R.id.btn_tone_filter_off:
                                mTFIdx = 2;
                                break;
                            case R.id.btn_tone_filter_vintage1:
                                mTFIdx = 3;
                                break;
                            case R.id.btn_tone_filter_vintage2:
                                mTFIdx = 4;
                                break;
                            default: break;
                        }
                        dealWithSH6000_TF(mTFIdx);
                        mIsTFFirstSet = false;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData(int[] arrMenuFlags) {
        super.initData(arrMenuFlags);

        // The stored int is cast to byte before the range check, so a stored 260 becomes 4 and is
        // reset to 0, while 256 becomes 0 and passes.
        mSRIdx = (byte) mApp.getIntelligentParams(this, 0);
        if(mSRIdx < 0 || mSRIdx > 3) mSRIdx = 0;
        mBtnGroupSoundRestorer.setSelected(mSRIdx);

        mVBIdx = (byte)mApp.getIntelligentParams(this, 1);
        if(mVBIdx < 0 || mVBIdx > 3)mVBIdx = 0;
        mBtnGroupVirtualBass.setSelected(mVBIdx);

        mRCIdx = (byte)mApp.getIntelligentParams(this, 2);
        if(mRCIdx < 0 || mRCIdx > 3)mRCIdx = 0;
        mBtnGroupReverbControl.setSelected(mRCIdx);

        mTFIdx = (byte)mApp.getIntelligentParams(this, 3);
        // Out-of-range tone filter values fall back to 2, the off button, not 0; for example, a
        // stored 7 leads to setSelected(2).
        if(mTFIdx < 0 || mTFIdx > 4)mTFIdx = 2;
        mBtnGroupToneFilter.setSelected(mTFIdx);
    }

    @Override
    public void onClick(View v) {
        // A fast repeat on the same view id is dropped entirely, including the superclass
        // handling.
        if(!ButtonUtil.isFastDoubleClick(v.getId())){
            switch(v.getId()){
                default:
                    break;
            }
            super.onClick(v);
        }
    }

    /**
     * popmenu of usb test pressed
     */
    @SuppressWarnings("Duplicates")
    @Override
    protected void onUsbTestPressed() {
        mPopMenu.dismiss();
        // The popup is dismissed on the calling thread, and the parameter calculations then run on
        // a new background thread.
        new Thread() {
            @Override
            public void run() {
                // Init and Deinit bracket every mParamCalc call in this run, so any new
                // calculation must go between them.
                mParamCalc.ZTuneCOCalcInit();

                float fHpfCutOff = 125.0f;
                float fLpfCutOff = 5000.0f;
                float fHpfSlope = -12.0f;
                float fLpfSlope = -12.0f;
                // coeff is handed to ZTuneCOCoefCalc to be filled, with room for 4097 values.
                float[] coeff = new float[4097];
                mParamCalc.ZTuneCOCoefCalc(fHpfCutOff, fHpfSlope, fLpfCutOff, fLpfSlope, coeff);

                for (int i = 0; i < coeff.length; i++)	{
                }
                System.out.println();

                float[] gainOut = new float[1];

                mParamCalc.ZTuneCOGainCalc(0.0f, -24.0f, 0.0f, gainOut);
                // The reverse call takes gainOut[0] from the forward call and is given the same
                // one-element array, so each pair feeds the first result into the second.
                mParamCalc.ZTuneCOGainCalcRev(gainOut[0], 0.0f, 1.0f, gainOut);

                mParamCalc.ZTuneCOGainCalc(-12.0f, -24.0f, 0.0f, gainOut);
                mParamCalc.ZTuneCOGainCalcRev(gainOut[0], 0.0f, 1.0f, gainOut);


                mParamCalc.ZTuneCOGainCalc(-24.0f, -24.0f, 0.0f, gainOut);
                mParamCalc.ZTuneCOGainCalcRev(gainOut[0], 0.0f, 1.0f, gainOut);


                // These four calls are not paired. The values 5 and -30 lie outside the span
                // between -24 and 0 used above, and 1.1 lies outside the 0 to 1 span of the
                // reverse calls.
                mParamCalc.ZTuneCOGainCalc(5.0f, -24.0f, 0.0f, gainOut);
                mParamCalc.ZTuneCOGainCalc(-30.0f, -24.0f, 0.0f, gainOut);
                mParamCalc.ZTuneCOGainCalcRev(0.0f, 0.0f, 1.0f, gainOut);
                mParamCalc.ZTuneCOGainCalcRev(1.1f, 0.0f, 1.0f, gainOut);

                mParamCalc.ZTuneCOCalcDeinit();
            }
        }.start();
    }

    /**
     * adjust sound restorer param and send to device
     * @param nIdx selected sound restorer index
     */
    private void dealWithSH6000_SR(int nIdx){
        // A 128-byte buffer receives the packet; only the first nPacketLen bytes are logged and
        // sent.
        byte[] packByte = new byte[128];
        int nPacketLen;
        // The choice is stored before the USB check, so it is kept even with no device connected
        // and is read back later by initData or recoverParams.
        mApp.setIntelligentParams(this, 0, nIdx);
        checkParamCalc();
        if (isUsbConnect()) {
            nPacketLen = mParamCalc.AdjustIntelligentSRPack(nIdx, packByte);
            CommenUtil.printHexArray(packByte, nPacketLen, TAG, 'e');
            mUsbService.sendData(packByte, 0, nPacketLen);
        }
    }

    /**
     * adjust virtual bass param and send to device
     * @param nIdx selected virtual bass index
     */
    private void dealWithSH6000_VB(int nIdx){
        byte[] packByte = new byte[128];
        int nPacketLen;
        // Slot 1 is the virtual bass slot that initData and recoverParams read back and clamp to 0
        // to 3.
        mApp.setIntelligentParams(this, 1, nIdx);
        checkParamCalc();
        if (isUsbConnect()) {
            nPacketLen = mParamCalc.AdjustIntelligentVBPack(nIdx, packByte);
            CommenUtil.printHexArray(packByte, nPacketLen, TAG, 'e');
            mUsbService.sendData(packByte, 0, nPacketLen);
        }
    }

    /**
     * adjust reverb control param and send to device
     * @param nIdx selected reverb control index
     */
    private void dealWithSH6000_RC(int nIdx){
        byte[] packByte = new byte[128];
        int nPacketLen;
        // Slot 2 is the reverb control slot, stored even when its row is hidden because isTDEnable
        // is true.
        mApp.setIntelligentParams(this, 2, nIdx);
        checkParamCalc();
        if (isUsbConnect()) {
            nPacketLen = mParamCalc.AdjustIntelligentReverbControlPack(nIdx, packByte);
            CommenUtil.printHexArray(packByte, nPacketLen, TAG, 'e');
            mUsbService.sendData(packByte, 0, nPacketLen);
        }
    }

    /**
     * adjust tone filter param and send to device
     * @param nIdx selected tone filter index
     */
    private void dealWithSH6000_TF(int nIdx){
        byte[] packByte = new byte[128];
        int nPacketLen;
        // Slot 3 holds the tone filter index, whose valid range is 0 to 4 rather than 0 to 3.
        mApp.setIntelligentParams(this, 3, nIdx);
        checkParamCalc();
        if (isUsbConnect()) {
            nPacketLen = mParamCalc.AdjustIntelligentToneFilterPack(nIdx, packByte);
            CommenUtil.printHexArray(packByte, nPacketLen, TAG, 'e');
            mUsbService.sendData(packByte, 0, nPacketLen);
        }
    }

    /**
     * recover saved params and select the matching buttons
     */
    @Override
    protected void recoverParams() {
        // This is the same read, clamp and select sequence as initData, without the superclass
        // initData call or the menu flags.
        mSRIdx = (byte) mApp.getIntelligentParams(this, 0);
        if(mSRIdx < 0 || mSRIdx > 3) mSRIdx = 0;
        mBtnGroupSoundRestorer.setSelected(mSRIdx);

        mVBIdx = (byte)mApp.getIntelligentParams(this, 1);
        if(mVBIdx < 0 || mVBIdx > 3)mVBIdx = 0;
        mBtnGroupVirtualBass.setSelected(mVBIdx);

        mRCIdx = (byte)mApp.getIntelligentParams(this, 2);
        if(mRCIdx < 0 || mRCIdx > 3)mRCIdx = 0;
        mBtnGroupReverbControl.setSelected(mRCIdx);

        mTFIdx = (byte)mApp.getIntelligentParams(this, 3);
        if(mTFIdx < 0 || mTFIdx > 4)mTFIdx = 2;
        mBtnGroupToneFilter.setSelected(mTFIdx);
    }

    /**
     * while usb status changed make corresponding change
     * @param nUsbStatus new usb status
     */
    @Override
    public void onUsbStatusChanged(int nUsbStatus) {
        // The superclass handling runs before the pull-out check.
        super.onUsbStatusChanged(nUsbStatus);
        // Only a pull-out changes a menu flag. It sets the hands-free slot, initialised from getZ3Ver.
        if(nUsbStatus == USB_STATE_PULLED_OUT){
            setMenuFlag(MENU_POSITION_HANDS_FREE, 1);
        }
    }
}
