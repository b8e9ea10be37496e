/*
 * Supplies the frame drawables for the graphic equalizer help animation in two stages: a 26-frame
 * sliding sequence and a 40-entry second sequence. In the second sequence, step1 and step20 each
 * appear three times, so each of those frames stays on screen for three ticks. Both the lookup and
 * the index advance read the stage flag inherited from BaseHelp, so they always use the same
 * table.
 */
package com.brilerel.ztune.module.help;

import jp.co.sellevia.ZtuneApp.R;

/** gEqualizer帮助实现类 */
public class EqualizerHelp extends BaseHelp {
	/** 划项播放索引ID表 */
	private int[] mAnim1ID = new int[] { R.drawable.anim_geq_help1_sliding1,
			R.drawable.anim_geq_help1_sliding2,
			R.drawable.anim_geq_help1_sliding3,
			R.drawable.anim_geq_help1_sliding4,
			R.drawable.anim_geq_help1_sliding5,
			R.drawable.anim_geq_help1_sliding6,
			R.drawable.anim_geq_help1_sliding7,
			R.drawable.anim_geq_help1_sliding8,
			R.drawable.anim_geq_help1_sliding9,
			R.drawable.anim_geq_help1_sliding10,
			R.drawable.anim_geq_help1_sliding11,
			R.drawable.anim_geq_help1_sliding12,
			R.drawable.anim_geq_help1_sliding13,
			R.drawable.anim_geq_help1_sliding14,
			R.drawable.anim_geq_help1_sliding15,
			R.drawable.anim_geq_help1_sliding16,
			R.drawable.anim_geq_help1_sliding17,
			R.drawable.anim_geq_help1_sliding18,
			R.drawable.anim_geq_help1_sliding19,
			R.drawable.anim_geq_help1_sliding20,
			R.drawable.anim_geq_help1_sliding21,
			R.drawable.anim_geq_help1_sliding22,
			R.drawable.anim_geq_help1_sliding23,
			R.drawable.anim_geq_help1_sliding24,
			R.drawable.anim_geq_help1_sliding25,
			R.drawable.anim_geq_help1_sliding26 };

	/** 第二阶段播放索引ID表 */
	private int[] mAnim2ID = new int[] { R.drawable.anim_geq_help2_step1,
			R.drawable.anim_geq_help2_step1, R.drawable.anim_geq_help2_step1,
			R.drawable.anim_geq_help2_step2, R.drawable.anim_geq_help2_step3,
			R.drawable.anim_geq_help2_step4, R.drawable.anim_geq_help2_step5,
			R.drawable.anim_geq_help2_step6, R.drawable.anim_geq_help2_step7,
			R.drawable.anim_geq_help2_step8, R.drawable.anim_geq_help2_step9,
			R.drawable.anim_geq_help2_step10, R.drawable.anim_geq_help2_step11,
			R.drawable.anim_geq_help2_step12, R.drawable.anim_geq_help2_step13,
			R.drawable.anim_geq_help2_step14, R.drawable.anim_geq_help2_step15,
			R.drawable.anim_geq_help2_step16, R.drawable.anim_geq_help2_step17,
			R.drawable.anim_geq_help2_step18, R.drawable.anim_geq_help2_step19,
			R.drawable.anim_geq_help2_step20, R.drawable.anim_geq_help2_step20,
			R.drawable.anim_geq_help2_step20, R.drawable.anim_geq_help2_step21,
			R.drawable.anim_geq_help2_step22, R.drawable.anim_geq_help2_step23,
			R.drawable.anim_geq_help2_step24, R.drawable.anim_geq_help2_step25,
			R.drawable.anim_geq_help2_step26, R.drawable.anim_geq_help2_step27,
			R.drawable.anim_geq_help2_step28, R.drawable.anim_geq_help2_step29,
			R.drawable.anim_geq_help2_step30, R.drawable.anim_geq_help2_step31,
			R.drawable.anim_geq_help2_step32, R.drawable.anim_geq_help2_step33,
			R.drawable.anim_geq_help2_step34, R.drawable.anim_geq_help2_step35,
			R.drawable.anim_geq_help2_step36 };

	/** 获取动画ID值 */
	public int getAnimResource(int nAnimIdx) {
		// The index is not range-checked. It must be below the length of the current stage's table
		// (26 or 40), or an ArrayIndexOutOfBoundsException is thrown.
		return isInAnim1() ? mAnim1ID[nAnimIdx] : mAnim2ID[nAnimIdx];
	}

	/** 设置动画索引 */
	public void setAnimIdx() {
		// The index advances one frame per call and wraps at the end of the current stage's table.
		mAnimIdx++;
		if (isInAnim1()) {
			// Stage one loops 26 frames: index 25 becomes 26 % 26 = 0.
			mAnimIdx %= mAnim1ID.length;
		} else {
			// Stage two loops 40 entries: index 39 becomes 40 % 40 = 0.
			mAnimIdx %= mAnim2ID.length;
		}
	}
}
