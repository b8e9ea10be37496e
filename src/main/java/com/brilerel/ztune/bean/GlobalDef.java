package com.brilerel.ztune.bean;

/**
 * Description: 全局常量接口定义
 * 
 */
public interface GlobalDef {
	/**
	 * F/W模式类型
	 */
	int Z3_FD = 0;
	int Z3_FDTD = 1;
	/**
	 * 主选单位置
	 */
	int MENU_POSITION_HANDS_FREE = 3;   // Hands-Free主选单位置
	/**
	 * 参数范围
	 */
	int MAX_PARAM_COUNT = 4097;
	int MAX_LINE_COUNT = 31;
	/**
	 * Indexes 0 to 3 give four custom memories.
	 */
	int MIN_CUSTOM_MEMORY_IDX = 0;	// 自设置内存
	int MAX_CUSTOM_MEMORY_IDX = 3;
	float MIN_DELAY_CM = 0 ;			// CM延时参数（可变范围）
	/**
	 * With DELAY_STEP 0.7, the range 0 to 525 is 750 steps.
	 */
	float MAX_DELAY_CM = 525 ;
	/**
	 * From -12 to 12 in 0.5 steps is 48 steps.
	 */
	float MAX_GEQ_GAIN = 12.0f;	// GEQ增益（可变范围）
	float MIN_GEQ_GAIN = -12.0f;
	int MIN_CO_GAIN_COUNT = 0;                               // CO增益（可变范围）
	/**
	 * From MIN_CO_GAIN -24 to MAX_CO_GAIN 0 in 0.5 steps is 48 steps.
	 */
	int MAX_CO_GAIN_COUNT = 48;
	int MAX_CO_TD_PARAMS_COUNT = 48;
	int MAX_GEQ_TD_PARAMS_COUNT = 186;
	/**
	 * This has the same value as MAX_PARAM_COUNT, so changing that constant changes this one too.
	 */
	int MAX_CO_FD_PARAMS_COUNT = MAX_PARAM_COUNT;
	int DEFAULT_CUSTOM_MEMORY_IDX = 0;		//默认自设置内存
	float MAX_CO_GAIN = 0f;
	float MIN_CO_GAIN = -24.0f;
	/**
	 * Indexes 0 to 7 match the eight channel constants CHANNEL_TWL to CHANNEL_SWR.
	 */
	int MAX_CO_CHANNEL_IDX = 7;
	int MIN_CO_CHANNEL_IDX = 0;
	int DEFAULT_CO_CHANNEL_IDX = 0;
	/**
	 * With CO_SLOPE_STEP 6, FD goes from -72 to 0 in 12 steps and TD goes from -48 to 0 in 8
	 * steps.
	 */
	int MIN_CO_SLOPE_FD = -72;
	int MIN_CO_SLOPE_TD = -48;
	int MAX_CO_SLOPE = 0;
	int DEFAULT_CO_SLOPE = -12;				//默认音频输出通道倾斜值-12dB/oct
	float CO_GAIN_STEP = 0.5f;              //增益步长
	int CO_SLOPE_STEP = 6;			//倾斜步长
	float DEFAULT_CO_GAIN = 0f;
	/**
	 * CO（音频输出）相位常量
	 */
	float CO_PHASE_REV = -1.0f;
	float CO_PHASE_NOR = 1.0f;
	float DEFAULT_CO_PHASE = CO_PHASE_NOR ;	//默认音频输出通道相位0/180
	/**
     * CO（音频输出）返回值索引
     */
	int CO_CHANNEL_TW_IDX = 0;
	int CO_CHANNEL_WF_IDX = 1;
	int CO_CHANNEL_WR_IDX = 2;
	int CO_CHANNEL_SW_IDX = 3;
	/**
	 * 时间对齐相关常量
	 */
	int TA_MUTE_ON = 1;
	int TA_MUTE_OFF = 0;
	/**
     * CM, CO通道常量
     */
	int CHANNEL_TWL = 0;
	int CHANNEL_TWR = 1;
	int CHANNEL_SPFL = 2;
	int CHANNEL_SPFR = 3;
	int CHANNEL_SPRL = 4;
	int CHANNEL_SPRR = 5;
	int CHANNEL_SWL = 6;
	int CHANNEL_SWR = 7;
    /**
     * CM Sub Woofer（SW）类型常量
     */
	int SW_DIGITAL_1CH = 1;	// 单路数字
	int SW_DIGITAL_2CH = 2;	// 双路数字
	int SW_ANALOG_1CH = 3;	// 单路模拟
	int SW_ANALOG_2CH = 4;	// 双路模拟
	int SW_NONE = 5; 		// 无
    /**
     * CM SPR类型常量
     */
	int SPR_NONE = 1; 		// 无
	int SPR_DIGITAL = 2; 	// 数字
	int SPR_ANALOG = 3; 	// 模拟
	/**
	 * CM延时步长
	 */
	float DELAY_STEP = 0.7f ; 
	/**
	 * GEQ增益步长
	 */
	float GEQ_GAIN_STEP = 0.5f;
	/**
	 * USB accessory超时配置( Timeout between USB access / disconnection )
	 */
	int ENUM_USB_ACCESSORY_TIMEOUT = 3000; // 3秒
	/**
	 * USB连接状态
	 */
	int USB_STATE_ACCESSED = 1;
	int USB_STATE_REQUEST_PERMISSION = 2;
	int USB_STATE_SESSION_OPEN = 3;
	int USB_STATE_SOFT_CONNECT = 4;
	int USB_STATE_PULLED_OUT = 5;		// accessory pulled out
	int USB_STATE_SOFT_DISCONNECT = 6;		// soft disconnect
	int USB_STATE_SESSION_OPEN_FAILED = 7; 		// session open failed
}
