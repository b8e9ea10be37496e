/*
 * Supplies the frames of the time alignment help animation from a single table of 63 drawables,
 * seat0 to seat62. It ignores the stage flag of BaseHelp. getAnimResource maps an index to a
 * frame, and setAnimIdx steps the inherited index through the table in an endless cycle. Both
 * methods use the same table, so any index that setAnimIdx produces is valid for getAnimResource.
 */
package com.brilerel.ztune.module.help;

import jp.co.sellevia.ZtuneApp.R;

/** 时间对齐帮助类 */
public class TAHelp extends BaseHelp {
	/** 动画ID表 */
	private int[] mAnimID = new int[] { R.drawable.anim_ta_help_seat0,
			R.drawable.anim_ta_help_seat1, R.drawable.anim_ta_help_seat2,
			R.drawable.anim_ta_help_seat3, R.drawable.anim_ta_help_seat4,
			R.drawable.anim_ta_help_seat5, R.drawable.anim_ta_help_seat6,
			R.drawable.anim_ta_help_seat7, R.drawable.anim_ta_help_seat8,
			R.drawable.anim_ta_help_seat9, R.drawable.anim_ta_help_seat10,
			R.drawable.anim_ta_help_seat11, R.drawable.anim_ta_help_seat12,
			R.drawable.anim_ta_help_seat13, R.drawable.anim_ta_help_seat14,
			R.drawable.anim_ta_help_seat15, R.drawable.anim_ta_help_seat16,
			R.drawable.anim_ta_help_seat17, R.drawable.anim_ta_help_seat18,
			R.drawable.anim_ta_help_seat19, R.drawable.anim_ta_help_seat20,
			R.drawable.anim_ta_help_seat21, R.drawable.anim_ta_help_seat22,
			R.drawable.anim_ta_help_seat23, R.drawable.anim_ta_help_seat24,
			R.drawable.anim_ta_help_seat25, R.drawable.anim_ta_help_seat26,
			R.drawable.anim_ta_help_seat27, R.drawable.anim_ta_help_seat28,
			R.drawable.anim_ta_help_seat29, R.drawable.anim_ta_help_seat30,
			R.drawable.anim_ta_help_seat31, R.drawable.anim_ta_help_seat32,
			R.drawable.anim_ta_help_seat33, R.drawable.anim_ta_help_seat34,
			R.drawable.anim_ta_help_seat35, R.drawable.anim_ta_help_seat36,
			R.drawable.anim_ta_help_seat37, R.drawable.anim_ta_help_seat38,
			R.drawable.anim_ta_help_seat39, R.drawable.anim_ta_help_seat40,
			R.drawable.anim_ta_help_seat41, R.drawable.anim_ta_help_seat42,
			R.drawable.anim_ta_help_seat43, R.drawable.anim_ta_help_seat44,
			R.drawable.anim_ta_help_seat45, R.drawable.anim_ta_help_seat46,
			R.drawable.anim_ta_help_seat47, R.drawable.anim_ta_help_seat48,
			R.drawable.anim_ta_help_seat49, R.drawable.anim_ta_help_seat50,
			R.drawable.anim_ta_help_seat51, R.drawable.anim_ta_help_seat52,
			R.drawable.anim_ta_help_seat53, R.drawable.anim_ta_help_seat54,
			R.drawable.anim_ta_help_seat55, R.drawable.anim_ta_help_seat56,
			R.drawable.anim_ta_help_seat57, R.drawable.anim_ta_help_seat58,
			R.drawable.anim_ta_help_seat59, R.drawable.anim_ta_help_seat60,
			R.drawable.anim_ta_help_seat61, R.drawable.anim_ta_help_seat62 };

	/** 获取动画ID */
	public int getAnimResource(int nAnimIdx) {
		// The index is not range-checked. It must be from 0 to 62, or an
		// ArrayIndexOutOfBoundsException is thrown.
		return mAnimID[nAnimIdx];
	}

	/** 设置动画索引 */
	public void setAnimIdx() {
		mAnimIdx++;
		// After the last frame the animation loops: index 62 becomes 63, and 63 % 63 = 0.
		mAnimIdx %= mAnimID.length;
	}
}
