/*
 * Runs the user graphic-EQ screen on top of Z3EqualizerBase and keeps per-band user gains for each
 * memory index and channel through SpGeqUser. Before coefficients are calculated, the channel's
 * offsets from SpGeqPro are added to the user gains and then subtracted again, so only user values
 * are stored and shown while the calculation sees the sum. The selected channel and its opposite
 * channel (mOppoPos) are handled side by side, and opening L/R sync copies gains and coefficients
 * to the opposite channel. Saving follows a per-channel flag: setNeedSave sets it to 1, and
 * saveGeqParameters writes the channels flagged 1 and then sets them to 2. saveGeqParameters runs
 * on speaker change, on back and in onPause.
 */
package jp.co.sellevia.ZtuneApp.module;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brilerel.ztune.bean.MenuData;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.tools.util.ButtonUtil;
import com.brilerel.ztune.tools.util.LogUtil;

import java.util.Arrays;

import jp.co.sellevia.ZtuneApp.R;

public class Z3Equalizer extends Z3EqualizerBase {
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_equalizer);
		// TAG is assigned after super.onCreate, so any logging inside the base onCreate does not
		// see this value.
		TAG = "Z3Equalizer";

		LogUtil.v(TAG, "onCreate");
		
		// Init Views
		initViews();

        // The fourth entry comes from mApp.getZ3Ver() instead of a fixed 1, and the array goes to
        // the base initData.
        int[] menuItems = 
                { 
                    1, 
                    1,
                    1,
                      mApp.getZ3Ver(),
                    1
                }; 
		
        // Init Data
        initData(menuItems);
	}
	
	protected void initData(int[] menuFlags) {
		super.initData(menuFlags);
		// Sync state is read for the speaker type stored for the current memory index, after the
		// base class has set up its data, and the last selected line is then restored.
		getSyncStatus(getSelectedSpeaker(mApp.getCurMemoryIndex()));
		setLineSelected(SpGeqUser.getGeqUserFreqSel(this));
	}
	/**
	 * Loads the stored L/R sync flag for channelIndex into mIsSyncLROpen and the GEQ view, and
	 * sets the sync button to the enabled icon with white text or the disabled icon with gray
	 * text.
	 */
	private void getSyncStatus(int channelIndex) {
		// Get Sync Status
		mIsSyncLROpen = SpGeqUser.isSyncOpen(this, channelIndex);
		
		// Set to GeqView
		mGeqView.setSyncLROpened(mIsSyncLROpen);
		
		if (!mIsSyncLROpen) {
			mBtnSyncLR.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_sync_lr_disabled), null, null, null);
			mBtnSyncLR.setTextColor(getResources().getColor(R.color.sync_lr_gray));
		} else {
			mBtnSyncLR.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_sync_lr_enabled), null, null, null);
			mBtnSyncLR.setTextColor(Color.WHITE);
		}
		// For channel index 6, when isNeedCopy2SwR() holds, the field is forced closed while the
		// view is still told that sync is open, so the two differ from then on.
		if (channelIndex == 6) {
			if (isNeedCopy2SwR()) {
				mIsSyncLROpen = false;
				mGeqView.setSyncLROpened(true);
			}
		}
	}
	/**
	 * Sets flag 1 on the selected channel; with sync open the opposite channel gets flag 1 too,
	 * because its gains follow the edit.
	 */
	protected void setNeedSave() {
		MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
		SpGeqUser.setNeedSaveGeqUserParams(this, mApp.getCurMemoryIndex(), 
				menuData.getMenuFlag(), 1);
		if (mIsSyncLROpen) {
			SpGeqUser.setNeedSaveGeqUserParams(this, mApp.getCurMemoryIndex(), 
					mOppoPos, 1);
		}
	}
	/**
	 * Flags only the given position, whatever the sync state.
	 */
	protected void setNeedSave(int pos) {
		SpGeqUser.setNeedSaveGeqUserParams(this, mApp.getCurMemoryIndex(), 
				pos, 1);
	}

	/**
	 * The first-run flag is cleared before the help opens, so the help appears automatically once.
	 */
	protected void checkFirstRun() {
		if (SpGeqUser.isGeqUserFirstRun(this)) {
			SpGeqUser.setGeqUserFirstRun(this, false);
			onHelpPressed();
		}
	}
	
	protected float[] getGeqFreqs(int channelIndex) {
		return SpGeqUser.getGeqUserFreqs(this, mApp.getCurMemoryIndex(), channelIndex, MAX_LINE_COUNT);
	}
	
	protected void setGeqFreqs(int channelIndex, float[] geqFreqs) {
		SpGeqUser.setGeqUserFreqs(this, mApp.getCurMemoryIndex(), channelIndex, MAX_LINE_COUNT, geqFreqs);
	}
	
	/**
	 * Adds the selected channel's pro offsets to geqFreqs in place, copies the sums into
	 * mArrEqGain from index 1 (index 0 stays 0) and computes mArrGeqParams from a reset of 1.0.
	 * The offsets are then subtracted, so on return the caller's array and mArrEqGainTotal hold
	 * user gains only. Example: a user gain of 2 and an offset of -1 on band 0 put 1 in
	 * mArrEqGain[1], while mArrEqGainTotal[1] ends at 2.
	 */
	protected void calcCoefParams(float[] geqFreqs) {
		MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
		float[] geqTDFreqs = SpGeqPro.getGeqProFreqs(this, menuData.getMenuFlag(), MAX_LINE_COUNT);
		
		for (int i = 0; i < MAX_LINE_COUNT; ++i)
			geqFreqs[i] += geqTDFreqs[i];
		
	    Arrays.fill(mArrEqGain, 0);
	    Arrays.fill(mArrGeqParams, 1.0f);
	    
		System.arraycopy(geqFreqs, 0, mArrEqGain, 1, geqFreqs.length);
		mParamCalc.ZTuneGeqMultiBandCalc(
				mArrEqGain, 33, 31, 0, 30, 
				new float[33], new float[33], mArrGeqParams, 
				MAX_PARAM_COUNT, new int[1], new int[1]);
		
		for (int i = 0; i < MAX_LINE_COUNT; ++i)
			geqFreqs[i] -= geqTDFreqs[i];
        System.arraycopy(geqFreqs, 0, mArrEqGainTotal, 1, geqFreqs.length);
	}
	
	/**
	 * Does the same steps with mOppoPos's offsets and writes mArrGeqParamsOppo and
	 * mArrEqGainTotalOppo. It overwrites the mArrEqGain buffer that calcCoefParams also uses.
	 */
	protected void calcCoefParamsOppo(float[] geqFreqs) {
		float[] geqTDFreqs = SpGeqPro.getGeqProFreqs(this, mOppoPos, MAX_LINE_COUNT);
		
		for (int i = 0; i < MAX_LINE_COUNT; ++i)
			geqFreqs[i] += geqTDFreqs[i];
		
	    Arrays.fill(mArrEqGain, 0);
	    Arrays.fill(mArrGeqParamsOppo, 1.0f);
		System.arraycopy(geqFreqs, 0, mArrEqGain, 1, geqFreqs.length);
		mParamCalc.ZTuneGeqMultiBandCalc(
				mArrEqGain, 33, 31, 0, 30, 
				new float[33], new float[33], mArrGeqParamsOppo, 
				MAX_PARAM_COUNT, new int[1], new int[1]);

		for (int i = 0; i < MAX_LINE_COUNT; ++i)
			geqFreqs[i] -= geqTDFreqs[i];
        System.arraycopy(geqFreqs, 0, mArrEqGainTotalOppo, 1, geqFreqs.length);
	}
	
	/**
	 * Showing the sync button removes the two reversed buttons from the layout (GONE). Hiding it
	 * makes them INVISIBLE, so they keep their layout space.
	 */
	protected void enableSyncButton(boolean bVisible) {
	    if (bVisible) {
	    	mBtnSyncLR.setVisibility(View.VISIBLE);
	    	findViewById(R.id.btn_reversed1).setVisibility(View.GONE);
	    	findViewById(R.id.btn_reversed2).setVisibility(View.GONE);
	    } else {
	    	mBtnSyncLR.setVisibility(View.GONE);
	    	findViewById(R.id.btn_reversed1).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.btn_reversed2).setVisibility(View.INVISIBLE);
	    }
	}
	
	protected int getSelectedSpeaker(int memIdx) {
	    return SpGeqUser.getGeqUserSpeakerType(this, memIdx);
	}
	/** Switches the speaker type: updates the sync status, reloads the EQ and stores the new selection. */
	
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		mPopSpeakerType.dismiss();

        // Picking the item that is already selected only closes the popup. Sync status is loaded
        // for the new channel before procPositionChanged saves the previous gains, and the speaker
        // type is stored from the selection as it stands afterwards.
        if (mSpeakerAdapter.getSelPos() != position) {
            getSyncStatus(mSpeakerAdapter.getItem(position).getMenuFlag());            
            procPositionChanged(position);
            
		    MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
		    SpGeqUser.setGeqUserSpeakerType(this, mApp.getCurMemoryIndex(), 
		            menuData.getMenuFlag());
        }

	}
	/**
	 * Saving has to come before the view is reinitialised for newPos, because saveGeqParameters
	 * reads the live values in mGeqData and mOppoGeqData.
	 */
	private void procPositionChanged(int newPos) {
	    // Save parameters of previous position
	    saveGeqParameters();
	    
	    // Init Graphic EQ
	    reinitGeqView(newPos);
	}
	
	public void onClick(View v) {
        // Fast repeated clicks on the same view id are dropped before the base handler sees them.
        if (ButtonUtil.isFastDoubleClick(v.getId())) 
            return;
		
        super.onClick(v);
	}
	/**
	 * Stops the help timer if the help is showing, otherwise saves the parameters, then finishes.
	 */
    protected void procBack() {
    	// The help branch skips the direct save, but finishing passes through onPause, which also
    	// saves.
    	if (mLayHelp.getVisibility() == View.VISIBLE) {
    		mGeqHelp.killTimer();
    		finish();
    	} else {
    		saveGeqParameters();
    		finish();
    	}
    }
    	
	/**
	 * Writes the live gains from mGeqData for the selected channel and from mOppoGeqData for
	 * mOppoPos, each only when its flag is 1. Each written flag is then set to 2, so an unchanged
	 * channel is not written again. The opposite channel is checked whatever the sync state, and
	 * the selected line is stored every time.
	 */
	private void saveGeqParameters() {
	    MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
	    if (SpGeqUser.isNeedSaveGeqUserParams(
	            this, mApp.getCurMemoryIndex(), menuData.getMenuFlag()) == 1) {
    	    float[] geqFreqs = new float[MAX_LINE_COUNT];
            for (int i = 0; i < geqFreqs.length; ++i)
                geqFreqs[i] = mGeqData.getCur(i);
            SpGeqUser.setGeqUserFreqs(this, mApp.getCurMemoryIndex(), 
                    menuData.getMenuFlag(), geqFreqs.length, geqFreqs);
            SpGeqUser.setNeedSaveGeqUserParams(this, mApp.getCurMemoryIndex(), 
                    menuData.getMenuFlag(), 2);
	    }
        if (SpGeqUser.isNeedSaveGeqUserParams(
                this, mApp.getCurMemoryIndex(), mOppoPos) == 1) {
            float[] geqFreqsOppo = new float[MAX_LINE_COUNT];
            for (int i = 0; i < geqFreqsOppo.length; ++i)
                geqFreqsOppo[i] = mOppoGeqData.getCur(i);
            SpGeqUser.setGeqUserFreqs(this, mApp.getCurMemoryIndex(), 
                    mOppoPos, geqFreqsOppo.length, geqFreqsOppo);
            SpGeqUser.setNeedSaveGeqUserParams(this, mApp.getCurMemoryIndex(), 
                    mOppoPos, 2);
        }
        SpGeqUser.setGeqUserFreqSel(this, mGeqView.getLineSelected());
	}
	protected void procSyncLR() {
		super.procSyncLR();

		// The branch depends on mIsSyncLROpen as super.procSyncLR() leaves it.
		if (mIsSyncLROpen) {
		    // Copy GEQ freqs to the opposite channel
		    float[] geqFreqsOppo = new float[MAX_LINE_COUNT];
            // Each opposite band takes the current live value, and mArrEqGainTotalOppo gets it at
            // index i+1 without the pro offset.
            for (int i = 0; i < geqFreqsOppo.length; ++i) {
                geqFreqsOppo[i] = mGeqData.getCur(i);
                mOppoGeqData.setCur(i, geqFreqsOppo[i]);
                getLinePosOppo(i);
                mArrEqGainTotalOppo[i + 1] = geqFreqsOppo[i];
            }
			// Copy coefficient params 
			float[] geqTDFreqs = SpGeqPro.getGeqProFreqs(this, mOppoPos, MAX_LINE_COUNT);
            // The opposite channel's pro offsets are added only to this copy, so the values set
            // above stay plain user gains.
            for (int i = 0; i < geqFreqsOppo.length; ++i)
                geqFreqsOppo[i] += geqTDFreqs[i];
            
            // A local array, so the shared mArrEqGain is not touched here.
            float[] arrEqGain = new float[33];
			System.arraycopy(geqFreqsOppo, 0, arrEqGain, 1, 
					geqFreqsOppo.length);
            Arrays.fill(mArrGeqParamsOppo, 1.0f);
			mParamCalc.ZTuneGeqMultiBandCalc(
					arrEqGain, 33, 31, 0, 30, 
					new float[33], new float[33], mArrGeqParamsOppo, 
					MAX_PARAM_COUNT, new int[1], new int[1]);
			
			// What is passed on depends on getZ3Ver(): Z3_FD passes only the multiband
			// coefficients to dealWithSH3000, and Z3_FDTD also computes TD parameters for
			// dealWithSH3010. Any other version passes nothing on here.
			if (mApp.getZ3Ver() == Z3_FD)
			    dealWithSH3000(getProChannelIdx(mOppoPos),
	                    0, MAX_PARAM_COUNT, mArrGeqParamsOppo, true);
			else if (mApp.getZ3Ver() == Z3_FDTD) {
				float[] arrGeqTDParams = new float[MAX_GEQ_TD_PARAMS_COUNT];

			    // The buffer is cleared and refilled with the summed gains, so the TD calculation
			    // starts from the same input as the multiband one.
			    Arrays.fill(arrEqGain, 0);
				System.arraycopy(geqFreqsOppo, 0, arrEqGain, 1, geqFreqsOppo.length);
			    mParamCalc.ZTuneGeqTDMultiBandCalc(arrEqGain, 0, 30, arrGeqTDParams, new int[1], new int[1]);

			    
			    dealWithSH3010(getProChannelIdx(mOppoPos), 
	                    0, MAX_PARAM_COUNT, mArrGeqParamsOppo,
	                    0, arrGeqTDParams.length/2, arrGeqTDParams, true); 
			}
			
            // Flag 1 makes the next saveGeqParameters write the copied opposite gains.
            SpGeqUser.setNeedSaveGeqUserParams(this, mApp.getCurMemoryIndex(), 
                    mOppoPos, 1);
		} else {
		    MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
		    // When sync closes and the selected channel has any nonzero flag, the opposite
		    // channel's live gains are stored at once and set to 2.
		    if (SpGeqUser.isNeedSaveGeqUserParams(
                    this, mApp.getCurMemoryIndex(), menuData.getMenuFlag()) != 0) {
		        // Store the opposite channel's GEQ freqs while syncLR closed
                float[] geqFreqsOppo = new float[MAX_LINE_COUNT];
                for (int i = 0; i < geqFreqsOppo.length; ++i)
                    geqFreqsOppo[i] = mOppoGeqData.getCur(i);
                SpGeqUser.setGeqUserFreqs(this, mApp.getCurMemoryIndex(), 
                        mOppoPos, geqFreqsOppo.length, geqFreqsOppo);
                SpGeqUser.setNeedSaveGeqUserParams(this, mApp.getCurMemoryIndex(), 
                        mOppoPos, 2);
		    }
		}
		
		// Save SyncLROpened
		MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
		// Stored under the selected channel's menu flag, the same key that getSyncStatus reads.
		SpGeqUser.setSyncOpen(this, menuData.getMenuFlag(), mIsSyncLROpen);
	}
	/**
	 * Rebuilds the coefficients from the pro offsets alone, with user gains taken as zero, and
	 * fills the caller's arrGeqTDParams.
	 */
	protected void resetCoefParams(float[] arrGeqTDParams) {
        Arrays.fill(mArrEqGain, 0);
        Arrays.fill(mArrGeqParams, 1.0f);
        // Zeroing the total makes the user part read as zero after the reset.
        Arrays.fill(mArrEqGainTotal, 0);
        
        MenuData menuData = mSpeakerAdapter.getItem(mSpeakerAdapter.getSelPos());
        float[] geqTDFreqs = SpGeqPro.getGeqProFreqs(this, menuData.getMenuFlag(), MAX_LINE_COUNT);
        
        System.arraycopy(geqTDFreqs, 0, mArrEqGain, 1, geqTDFreqs.length);
        mParamCalc.ZTuneGeqMultiBandCalc(
                mArrEqGain, 33, 31, 0, 30, 
                new float[33], new float[33], mArrGeqParams, 
                MAX_PARAM_COUNT, new int[1], new int[1]);
        
        // The TD gains use the same one-place shift: geqTDFreqs[0] goes to geqTDGains[1] and
        // geqTDFreqs[30] to geqTDGains[31], while indices 0 and 32 stay 0.
        float[] geqTDGains = new float[33];
        for (int i = 1; i < 32; ++i)
            geqTDGains[i] = geqTDFreqs[i - 1];
        mParamCalc.ZTuneGeqTDMultiBandCalc(geqTDGains, 0, 30, 
                arrGeqTDParams, new int[1], new int[1]);
	}

    /**
     * Performs the same reset for mOppoPos, filling mArrGeqParamsOppo, zeroing mArrEqGainTotalOppo
     * and writing the opposite channel's TD parameters into arrGeqTDParams.
     */
    protected void resetCoefParamsOppo(float[] arrGeqTDParams) {
        Arrays.fill(mArrEqGain, 0);
        Arrays.fill(mArrGeqParamsOppo, 1.0f);
        Arrays.fill(mArrEqGainTotalOppo, 0);

        float[] geqTDFreqs = SpGeqPro.getGeqProFreqs(this, mOppoPos, MAX_LINE_COUNT);
        System.arraycopy(geqTDFreqs, 0, mArrEqGain, 1, geqTDFreqs.length);
        mParamCalc.ZTuneGeqMultiBandCalc(
                mArrEqGain, 33, 31, 0, 30, 
                new float[33], new float[33], mArrGeqParamsOppo, 
                MAX_PARAM_COUNT, new int[1], new int[1]);

        float[] geqTDGains = new float[33];
        for (int i = 1; i < 32; ++i)
            geqTDGains[i] = geqTDFreqs[i - 1];
        mParamCalc.ZTuneGeqTDMultiBandCalc(geqTDGains, 0, 30, 
                arrGeqTDParams, new int[1], new int[1]);
    }
    
	/**
	 * Runs a test calculation: mArrEqGain is filled with 255, indices 0 and 32 are set to 0 and
	 * indices 1 to 4 to -12, and bands 0 to 3 are calculated into a local arrGcoef. Only scFirst
	 * up to just before scLast is logged, and the shared mArrEqGain keeps these test values
	 * afterwards.
	 */
	protected void onUsbTestPressed() {
	    int[] scFirst = new int[1];
	    int[] scLast = new int[1];
	    
        float[] arrGcoef = new float[MAX_PARAM_COUNT];
        
        Arrays.fill(mArrEqGain, 255);
        mArrEqGain[0] = 0;
        mArrEqGain[1] = -12;
        mArrEqGain[2] = -12;
        mArrEqGain[3] = -12;
        mArrEqGain[4] = -12;
        mArrEqGain[32] = 0;
        Arrays.fill(arrGcoef, 1.0f);
        mParamCalc.ZTuneGeqMultiBandCalc(mArrEqGain, 33, 31, 
                0, 3, new float[33], new float[33], arrGcoef, MAX_PARAM_COUNT, scFirst, scLast);
        
        for (int i = scFirst[0]; i < scLast[0]; ++i) {
            LogUtil.v(TAG, String.format("arrGcoef[%d]=%f", i, arrGcoef[i]));
        }

	}
	
	public void onPause() {
	    super.onPause();
	    // Saving here also covers leaving the screen by paths other than procBack.
	    saveGeqParameters();
	}
	
    protected void SingleBandTDAdjustCalc(int channelIndex, float newEqGainTotal, 
            int wantBand, int[] tdScFirst, int[] tdScLast, float[] tdGcoef) {
    	float[] geqTDFreqs = SpGeqPro.getGeqProFreqs(this, channelIndex, MAX_LINE_COUNT);
    	
        // Adds the band's pro offset to the user total, with wantBand indexing geqTDFreqs from 0.
        // Example: a user total of 3 with an offset of -2 passes 1 to the base.
        float newEqGain = newEqGainTotal + geqTDFreqs[wantBand];
    	
		super.SingleBandTDAdjustCalc(channelIndex, newEqGain, wantBand, tdScFirst, tdScLast, tdGcoef);
    }
    
    protected void MultiBandTDAdjustCalc(int channelIndex, float[] eqGain, 
            int[] tdScFirst, int[] tdScLast, float[] tdGcoef) {
    	float[] geqTDFreqs = SpGeqPro.getGeqProFreqs(this, channelIndex, MAX_LINE_COUNT);

    	// Uses a fresh 33-entry array in which only bands getStartBand() to getEndBand() carry
    	// eqGain[i+1] plus the offset of band i, and all other entries stay 0. Because the array
    	// starts at zero, += works as plain assignment.
    	float[] newEqGain = new float[33];
        for (int i = mGeqView.getStartBand(); i <= mGeqView.getEndBand(); ++i)
            newEqGain[i+1] += eqGain[i+1] + geqTDFreqs[i];
        
        super.MultiBandTDAdjustCalc(channelIndex, newEqGain, tdScFirst, tdScLast, tdGcoef);
    }
}
