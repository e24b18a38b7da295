/*
 * Holds the shared constant tables for a device-command layer. DMCC_COMMANDS lists the commands,
 * and the parallel arrays commandStrings and commandData give, at the same ordinal, each command's
 * dotted name and default value, so a lookup goes from enum constant to ordinal to array slot.
 * commandGroups records ordinals where command groups begin. The rest are status-code strings,
 * result-type bit flags, image and symbology defaults, a version string and default device name
 * read from BarcodeScanner when the class initializes, and a list of tone names.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

class CommonData {	
	static enum Operation{GET,SET,OTHER};
	/**
	 * The ordinal is the key into commandStrings and commandData, so all three must keep the same
	 * order and length (74 entries). Inserting a constant anywhere but the end shifts every later
	 * slot, the bracketed ordinals noted beside some constants, and the values in commandGroups.
	 * The numbers beside the symbology constants repeat their commandData defaults.
	 */
	static enum DMCC_COMMANDS
	{
		SYMBOL_AZTECCODE, 		// [0] 128
		SYMBOL_CODABAR,			// 1024
		SYMBOL_C11,				// 4096
		SYMBOL_C128, 			// 32
		SYMBOL_C39,				// 8
		SYMBOL_C93,				// 512
		SYMBOL_DATAMATRIX, 		// 2
		SYMBOL_DOTCODE,			// 2048
		SYMBOL_MAXICODE,		// 16384
		SYMBOL_MSI,				// 8192
		SYMBOL_PDF417,			// 64
		SYMBOL_QR,				// 1
		SYMBOL_DATABAR,			// 4
		SYMBOL_UPC_EAN,			// 16
		/**
		 * DataBar subcodes start here at ordinal 14, the first value in commandGroups. Their
		 * numbers are bits within DataBar, not top-level symbology bits, so EXPANDED's 8 is
		 * unrelated to C39's 8.
		 */
		DATABAR_EXPANDED,		// 8
		DATABAR_LIMITED,		// 4
		DATABAR_RSS14,			// 1
		DATABAR_RSS14STACK,		// [17] 1		
		SYMBOL_C25,			// 2	
		SYMBOL_COOP,		// 32	
		SYMBOL_IATA,		// 8	
		SYMBOL_I2O5,		// 1  
		SYMBOL_INVERTED,	// 64 		
		SYMBOL_ITF14,		// 4	
		SYMBOL_MATRIX,		// [24] 16
					
		/**
		 * UPC-EAN subcodes are single bits from 1 to 16. EANUPC_SUBCODES_TO_ENABLE is 0x000F =
		 * 1|2|4|8, which covers EAN13, EAN8, UPC-A and UPC-E but not UPCE1.
		 */
		UPC_EAN_EAN13,	// 1    		
		UPC_EAN_EAN8,	// 2	
		UPC_EAN_UPC_A,	// 4
		UPC_EAN_UPC_E,	// 8
		UPC_EAN_UPCE1,	// [29] 16
		
		SYMBOL_POSTNET,		// 1		
		SYMBOL_PLANET,		// 2
		SYMBOL_4STATE_IMB,	// 4
		SYMBOL_4STATE_RMC,	// [33] 8
		
		/**
		 * Check-character and ASCII options begin at ordinal 34, which is commandGroups[1].
		 */
		C11_CHKCHAR_OPTION,			// 1		
		I2O5_CHKCHAR,				// 1
		C39_CHKCHAR,				// 2			
		C39_ASCII,					// 8
		C93_ASCII,					// 8
		UPC_EAN_SUPPLEMENT,			// [39] 0
		
		MSI_CHKCHAR_OPTION,			// 0
		
		/**
		 * Code-size entries span ordinals 41 to 47, starting at commandGroups[2]. Each value
		 * repeats its symbology's bit from the top group, for example C11 4096 and MSI 8192,
		 * except C25 and I2O5, which both carry 256.
		 */
		C11_CODESIZE,     // [41] 4096		
		C25_CODESIZE,		// 256
		I2O5_CODESIZE,		// 256
		C39_CODESIZE,		// 8
		C93_CODESIZE,		// 512		
		CODABAR_CODESIZE,		// 1024
		MSI_CODESIZE,			// 8192		
		
		/**
		 * Device and decoder settings start at ordinal 48, commandGroups[3]. TRIGGER_TYPE at
		 * ordinal 51 is commandGroups[4].
		 */
		DEVICE_FIRMWARE_VER,			
		DECODER_EFFORT,
		DECODER_1D_SYMBOLORIENTATION,		
		TRIGGER_TYPE,
		TRIGGER,
		LIGHT_AIMER, //~ bool
		LIGHT_AIMER_TIMEOUT,
		LIGHT_INTERNAL_ENABLE,
		
		IMAGE_LOAD,
		IMAGE_FORMAT,
		IMAGE_QUALITY,
		IMAGE_SIZE,		
		DATA_RESULT_TYPE,				
		CONFIG_DEFAULT,		
		DEVICE_DEFAULT,
		DEVICE_ID,
		DEVICE_NAME,
		DEVICE_SERIAL_NUMBER,  
		DEVICE_TYPE,	
		FOCUS_FOCUSTIME,
		DECODER_MAX_SCAN_TIMEOUT,
		COM_DMCC_RESPONSE,
		COM_DMCC_HEADER,
		BEEP, 
		BEEP_GOOD,
		SYMBOL_MICROPDF417
	};
	
	/**
	 * values() returns a fresh copy on every call, so the array is built once and indexed by
	 * ordinal to turn a number back into a constant.
	 */
	static final DMCC_COMMANDS[] DMCC_COMMANDS_Array = DMCC_COMMANDS.values();
	
	/**
	 * Each value is an ordinal in DMCC_COMMANDS: 14 DATABAR_EXPANDED, 34 C11_CHKCHAR_OPTION, 41
	 * C11_CODESIZE, 48 DEVICE_FIRMWARE_VER, 51 TRIGGER_TYPE. They go stale if constants are
	 * inserted before them.
	 */
	static final int[] commandGroups = new int[]{14,34,41,48,51};
	
	/**
	 * Slot i is the name of DMCC_COMMANDS constant i. Usually the first underscore becomes a dot
	 * and the rest become hyphens, so C11_CHKCHAR_OPTION is C11.CHKCHAR-OPTION. The UPC_EAN prefix
	 * becomes UPC-EAN, as in UPC-EAN.EAN13, and TRIGGER and BEEP carry no dot.
	 */
	static final String[] commandStrings = new String[]{
		"SYMBOL.AZTECCODE",
		"SYMBOL.CODABAR",
		"SYMBOL.C11",
		"SYMBOL.C128",
		"SYMBOL.C39",				
		"SYMBOL.C93",			
		"SYMBOL.DATAMATRIX",
		"SYMBOL.DOTCODE",		
		"SYMBOL.MAXICODE",				
		"SYMBOL.MSI",			
		"SYMBOL.PDF417",		
		"SYMBOL.QR",		
		"SYMBOL.DATABAR",
		"SYMBOL.UPC-EAN",
		"DATABAR.EXPANDED",
		"DATABAR.LIMITED",
		"DATABAR.RSS14",
		"DATABAR.RSS14STACK", 
		
		"SYMBOL.C25",	
		"SYMBOL.COOP",	
		"SYMBOL.IATA",	
		"SYMBOL.I2O5",	
		"SYMBOL.INVERTED", 	
		"SYMBOL.ITF14",
		"SYMBOL.MATRIX",
		
		"UPC-EAN.EAN13",
		"UPC-EAN.EAN8",	
		"UPC-EAN.UPC-A",
		"UPC-EAN.UPC-E",
		"UPC-EAN.UPCE1",
		
		"SYMBOL.POSTNET",
		"SYMBOL.PLANET",
		"SYMBOL.4STATE-IMB",
		"SYMBOL.4STATE-RMC",
		
		"C11.CHKCHAR-OPTION",		
		"I2O5.CHKCHAR",			
		"C39.CHKCHAR",			
		"C39.ASCII",	
		"C93.ASCII",
		"UPC-EAN.SUPPLEMENT",
		
		"MSI.CHKCHAR-OPTION",
		
		"C11.CODESIZE",
		"C25.CODESIZE",
		"I2O5.CODESIZE",		
		"C39.CODESIZE",
		"C93.CODESIZE", 	
		"CODABAR.CODESIZE",
		"MSI.CODESIZE",
						
		"DEVICE.FIRMWARE-VER",	
		"DECODER.EFFORT",           
		"DECODER.1D-SYMBOLORIENTATION",						
		"TRIGGER.TYPE",			
		"TRIGGER",
		"LIGHT.AIMER",
		"LIGHT.AIMER-TIMEOUT",
		"LIGHT.INTERNAL-ENABLE",
		
		"IMAGE.LOAD",		
		"IMAGE.FORMAT",
		"IMAGE.QUALITY",
		"IMAGE.SIZE",
		
		"DATA.RESULT-TYPE",
		"CONFIG.DEFAULT",		
		"DEVICE.DEFAULT",
		"DEVICE.ID",
		"DEVICE.NAME",		
		"DEVICE.SERIAL-NUMBER",
		"DEVICE.TYPE",
		
		"FOCUS.FOCUSTIME",			
		"DECODER.MAX-SCAN-TIMEOUT",
		
		"COM.DMCC-RESPONSE",
		"COM.DMCC-HEADER",
		
		"BEEP",
		"BEEP.GOOD",
		"SYMBOL.MICROPDF417"
	};
	
	/**
	 * The FORMAT, QUALITY and SIZE defaults in commandData read CameraConnector fields, not these
	 * constants.
	 */
	public final static int DEFAULT_JPEG_QUALITY = 50;
	public final static int DEFAULT_IMAGE_FORMAT = 1;
	public final static int DEFAULT_IMAGE_SIZE = 1;
	
	public final static String SET_DEVICE_NAME = "61";
	public final static String SET_DATA_RESULT_TYPE = "57";
	public final static String C11_CHKCHAR = "x31";
	public final static String MSI_CHKCHAR = "x37";
	
	public static final String stringTrue = "ON";
	public static final String stringFalse = "OFF";
	
	public static final String LIGHT_AIMER_FLASH_ON = "x50.1";
	public static final String LIGHT_AIMER_FLASH_OFF = "x50.2";
	
	public static final String NO_ERROR = "0";
	public static final String INVALID_COMMAND = "101";
	public static final String INVALID_PARAM_OR_MISSING_FEATURE = "102";
	public static final String NOT_IMPLEMENTED = "404";
	
	public static final String EXTERNAL_IMPLEMENTATION = "501";		
	/**
	 * This is the negative of EXTERNAL_IMPLEMENTATION. commandData stores it instead of a default
	 * for TRIGGER, IMAGE.LOAD, CONFIG.DEFAULT, DEVICE.DEFAULT, DEVICE.TYPE and BEEP. The
	 * CameraConnector values in that table are copied once when CommonData initializes.
	 * LIGHT.AIMER becomes 1 unless param_cameraMode is 0 or 3, and the timeouts use integer
	 * division, so a param_timeout of 2500 gives 2.
	 */
	public static final int EXTERNAL_IMPL_CODE = -501;
	
	/**
	 * Each result type is a distinct bit, so types combine with OR. For example, RESULT | IMAGE is
	 * 0x0009, and AND with a flag tests whether that type is present.
	 */
	public static final int DMCC_RESULT_TYPE_RESULT = 0x0001;
	public static final int DMCC_RESULT_TYPE_XMLRESULT = 0x0002;
	public static final int DMCC_RESULT_TYPE_XMLSTATS = 0x0004;
	public static final int DMCC_RESULT_TYPE_IMAGE = 0x0008;
	public static final int DMCC_RESULT_TYPE_GRAPHICS = 0x0010;
	public static final int DMCC_RESULT_TYPE_TRAIN_RES = 0x0020;
	public static final int DMCC_RESULT_TYPE_CQ_GRAPH = 0x0040;
	public static final int DMCC_RESULT_TYPE_XMLCONTENT = 0x0080;
	public static final int DMCC_RESULT_TYPE_INPUT_EVENT = 0x0100;	
	public static final int DMCC_RESULT_TYPE_MST_TEST = 0x0200;
	public static final int DMCC_RESULT_TYPE_PCMREPORT = 0x0400;
	
	final static int DEFAULT_ACTIVE_CODES = 0;
	
	final static int C25_DEFAULT_ACTIVE_SUBCODES = 0;
	
	/**
	 * The only bit set is 8, the value noted for DATABAR_EXPANDED.
	 */
	final static int RSS_SUBCODES_TO_ENABLE = 0x0008; 
	
	final static int EANUPC_SUBCODES_TO_ENABLE = 0x000F;
	
	final static int POSTAL_DEFAULT_ACTIVE_SUBCODES = 0;
	final static int PDF_DEFAULT_ACTIVE_SUBCODES = 0;	
	
	/** Default value of each command, in the order of DMCC_COMMANDS. */
	@SuppressWarnings("unused")
	static final int commandData[] = {128,1024,4096,32,8,512,2,2048,
		16384,8192,64,1,4,16,8,4,
		1,1,2,32,
		8,1,
		64,
		4,
		16,
		1, // EAN13
		2, // EAN8
		4, // UPC-A
		8, // UPC-E
		16, // UPCE1
		1, // POSTNET
		2, // PLANET
		4, // 4STATE-IMB
		8, // 4STATE-RMC
		1, // C11 CHKCHAR-OPTION
		1, // I2O5 CHKCHAR
		2, // C39 CHKCHAR
		8, // C39 ASCII
		8, // C93 ASCII
		0, // UPC-EAN SUPPLEMENT
		0, // MSI CHKCHAR-OPTION
		4096,256,256,8,512,1024,8192, // CODESIZE
		0,  // DEVICE FIRMWARE
		CameraConnector.param_effortLevel,    // DECODER EFFORT
		1,	   // One - D symbol orientation
		CameraConnector.param_triggerType,							// TRIGGER TYPE
		
		EXTERNAL_IMPL_CODE, // TRIGGER
		CameraConnector.param_cameraMode != 0 && CameraConnector.param_cameraMode != 3 ? 1 : 0, // LIGHT AIMER (CAMERA MODE)
		CameraConnector.param_timeout / 1000,   // LIGHT AIMER TIMEOUT
		0,    // LIGHT INTERNAL ENABLE
		EXTERNAL_IMPL_CODE, // LOAD
		CameraConnector.param_imageFormat, // FORMAT
		CameraConnector.param_jpegQuality, // QUALITY
		CameraConnector.param_imageSize, // SIZE
		
		CameraConnector.param_resultType, // DATA.RESULT-TYPE
		EXTERNAL_IMPL_CODE, //  CONFIG.DEFAULT
		EXTERNAL_IMPL_CODE, // DEVICE.DEFAULT
		53, // DEVICE ID
		0, // DEVICE.NAME
		0, // DEVICE.SERIAL-NUMBER
		EXTERNAL_IMPL_CODE,  // DEVICE TYPE
		
		CameraConnector.param_focusTime / 1000, 								// FOCUS.FOCUSTIME
		CameraConnector.param_timeout / 1000,    // DECODER TIMEOUT
		
		1,							// COM.DMCC-RESPONSE
		1,							// COM.DMCC-HEADER
		EXTERNAL_IMPL_CODE, // BEEP
		1, // BEEP.GOOD
		64 // SYMBOL.MICROPDF417
		}; 
	
	public static final String POSTAL_AUX = "11";
	 
	 /**
	  * These int arrays share names with DMCC_COMMANDS constants but are separate fields of
	  * CommonData. MSI_CHKCHAR_OPTION holds the six powers of two from 1 to 32, and
	  * DECODER_1D_SYMBOLORIENTATION counts down from 4.
	  */
	 static final int C11_CHKCHAR_OPTION[] = {1,2};
	 static final int MSI_CHKCHAR_OPTION []= {1,2,4,8,16,32};
	 static final int DECODER_1D_SYMBOLORIENTATION [] = {4,3,2,1};
	 
	/**
	 * The packed version keeps major from bit 16 up, minor in bits 8 to 15 and patch in bits 0 to
	 * 7, so 0x030201 yields "3.2.1". Major is not masked, so any higher bits also land in it.
	 */
	private static final int ver = BarcodeScanner.MWBgetLibVersion();
	private static final int versionMajor = (ver >>  16);
	private static final int versionMinor = (ver >> 8) & 0x00FF;
	private static final int versionPatch = ver & 0x0000FF;
	protected static final String libVersion =  String.valueOf(versionMajor)+ "." + String.valueOf(versionMinor) + "." 
		+ String.valueOf(versionPatch);
	
	/**
	 * Takes the last six characters of the device ID, so an ID of ABCD123456 gives MX-123456. An
	 * ID shorter than six characters makes substring throw while the class initializes.
	 */
	public static final String DEFAULT_DEVICE_NAME = "MX-"+BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
	/**
	 * Starts equal to DEFAULT_DEVICE_NAME and, unlike it, can be reassigned at run time.
	 */
	public static String deviceName = new String(DEFAULT_DEVICE_NAME);
	/**
	 * Ordinals follow declaration order, so TONE_DTMF_0 is 0 and TONE_SUP_DIAL is 16. Inserting an
	 * entry shifts the ordinal of every later tone.
	 */
	enum  ANDROID_TONES{
		TONE_DTMF_0, // DTMF tones ...
	    TONE_DTMF_1,
		 TONE_DTMF_2,
		 TONE_DTMF_3,
		 TONE_DTMF_4,
		    TONE_DTMF_5,
		    TONE_DTMF_6,
		    TONE_DTMF_7,
		    TONE_DTMF_8,
		    TONE_DTMF_9,
		    TONE_DTMF_S,
		    TONE_DTMF_P,
		    TONE_DTMF_A,
		    TONE_DTMF_B,
		    TONE_DTMF_C,
		    TONE_DTMF_D,
		    TONE_SUP_DIAL,// Call supervisory tones
		    TONE_SUP_BUSY,
		    TONE_SUP_CONGESTION,
		    TONE_SUP_RADIO_ACK,// Radio path acknowlegment (ready to proceed)
		    TONE_SUP_RADIO_NOTAVAIL,// Radio path not available
		    TONE_SUP_ERROR,// Error/Special info
		    TONE_SUP_CALL_WAITING,
		    TONE_SUP_RINGTONE,
		    TONE_PROP_BEEP,// Proprietary tones ...
		    TONE_PROP_ACK,
		    TONE_PROP_NACK,
		    TONE_PROP_PROMPT,
		    TONE_PROP_BEEP2,
		    TONE_SUP_INTERCEPT,// Call supervisory tones ...
		    TONE_SUP_INTERCEPT_ABBREV,
		    TONE_SUP_CONGESTION_ABBREV,
		    TONE_SUP_CONFIRM,
		    TONE_SUP_PIP,
		    TONE_CDMA_DIAL_TONE_LITE,// CDMA tones ...
		    TONE_CDMA_NETWORK_USA_RINGBACK,
		    TONE_CDMA_INTERCEPT,
		    TONE_CDMA_ABBR_INTERCEPT,
		    TONE_CDMA_REORDER,
		    TONE_CDMA_ABBR_REORDER,
		    TONE_CDMA_NETWORK_BUSY,
		    TONE_CDMA_CONFIRM,
		    TONE_CDMA_ANSWER,
		    TONE_CDMA_NETWORK_CALLWAITING,
		    TONE_CDMA_PIP,
		    TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL,
		    TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP,
		    TONE_CDMA_CALL_SIGNAL_ISDN_SP_PRI,
		    TONE_CDMA_CALL_SIGNAL_ISDN_PAT3,
		    TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING,
		    TONE_CDMA_CALL_SIGNAL_ISDN_PAT5,
		    TONE_CDMA_CALL_SIGNAL_ISDN_PAT6,
		    TONE_CDMA_CALL_SIGNAL_ISDN_PAT7,
		    TONE_CDMA_HIGH_L,
		    TONE_CDMA_MED_L,
		    TONE_CDMA_LOW_L,
		    TONE_CDMA_HIGH_SS,
		    TONE_CDMA_MED_SS,
		    TONE_CDMA_LOW_SS,
		    TONE_CDMA_HIGH_SSL,
		    TONE_CDMA_MED_SSL,
		    TONE_CDMA_LOW_SSL,
		    TONE_CDMA_HIGH_SS_2,
		    TONE_CDMA_MED_SS_2,
		    TONE_CDMA_LOW_SS_2,
		    TONE_CDMA_HIGH_SLS,
		    TONE_CDMA_MED_SLS,
		    TONE_CDMA_LOW_SLS,
		    TONE_CDMA_HIGH_S_X4,
		    TONE_CDMA_MED_S_X4,
		    TONE_CDMA_LOW_S_X4,
		    TONE_CDMA_HIGH_PBX_L,
		    TONE_CDMA_MED_PBX_L,
		    TONE_CDMA_LOW_PBX_L,
		    TONE_CDMA_HIGH_PBX_SS,
		    TONE_CDMA_MED_PBX_SS,
		    TONE_CDMA_LOW_PBX_SS,
		    TONE_CDMA_HIGH_PBX_SSL,
		    TONE_CDMA_MED_PBX_SSL,
		    TONE_CDMA_LOW_PBX_SSL,
		    TONE_CDMA_HIGH_PBX_SLS,
		    TONE_CDMA_MED_PBX_SLS,
		    TONE_CDMA_LOW_PBX_SLS,
		    TONE_CDMA_HIGH_PBX_S_X4,
		    TONE_CDMA_MED_PBX_S_X4,
		    TONE_CDMA_LOW_PBX_S_X4,
		    TONE_CDMA_ALERT_NETWORK_LITE,
		    TONE_CDMA_ALERT_AUTOREDIAL_LITE,
		    TONE_CDMA_ONE_MIN_BEEP,
		    TONE_CDMA_KEYPAD_VOLUME_KEY_LITE,
		    TONE_CDMA_PRESSHOLDKEY_LITE,
		    TONE_CDMA_ALERT_INCALL_LITE,
		    TONE_CDMA_EMERGENCY_RINGBACK,
		    TONE_CDMA_ALERT_CALL_GUARD,
		    TONE_CDMA_SOFT_ERROR_LITE,
		    TONE_CDMA_CALLDROP_LITE,
		    TONE_CDMA_NETWORK_BUSY_ONE_SHOT,
		    TONE_CDMA_ABBR_ALERT,
		    TONE_CDMA_SIGNAL_OFF		
	}
}
