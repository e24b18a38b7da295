/*
 * Each instance binds one DMCC command to its arguments for the BarcodeScanner library and answers
 * GET, SET and OTHER requests through run. run compares the command's enum ordinal with the
 * boundaries in commandGroups to pick a group: whole symbology codes, subcodes, symbology flags
 * and options, minimum/maximum length, decoder settings and common device settings. GET builds a
 * string ("ON"/"OFF" or numbers) from the scanner library, from this object's fields or from
 * static CameraConnector fields. SET checks ranges and writes to the same places, returning an
 * empty string on success or an error constant, and several SETs also update mw_command_arg2 so a
 * later GET echoes the new value.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;

class CameraCommands extends CommonData
{
	public final DMCC_COMMANDS command;
	public final int mw_command_arg1;
	/**
	 * Not final because SET replaces it with the accepted option, level or length, which GET then
	 * reports; for symbology commands it is the subcode or flag bit passed to the scanner.
	 */
	public int mw_command_arg2;
	/**
	 * Maximum length for the MIN_MAX group, starting at 40; it is stored and reported by GET but
	 * never passed to the scanner.
	 */
	private int mw_command_arg3 = 40;
	/**
	 * Whether the minimum length is applied; when false, SET sends a minimum length of 0 while
	 * keeping the stored minimum for GET.
	 */
	private boolean minlen_state_ON_OFF = true;

	/**
	 * Stored as given; run does not consult these capability flags.
	 */
	public final boolean gets, sets, defaults, resets;
	public final int commandOrdinal;
	/**
	 * arg_count says how many defaults the constructor received (0 to 3), and each unused default
	 * slot holds -1.
	 */
	public final int arg_count, default1, default2, default3;

	/**
	 * @param mw_command_arg		For Symbology commands, this is first argument of MWBenableCode()/MWBdisableCode().
	 * 								Other commands use it differently.
	 * @param mw_command_arg2		For Symbology commands, this is second argument of MWBenableSubcode()/MWBdisableSubcode().
	 * 								Other commands use it differently.
	 */
	CameraCommands(DMCC_COMMANDS command, int mw_command_arg, int mw_command_arg2, final boolean gets,
				   final boolean sets,
				   final boolean defaults, final boolean resets)
	{
		super();

		this.command = command;
		this.commandOrdinal = command.ordinal();

		this.mw_command_arg1 = mw_command_arg;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		// The four constructors differ only in how many defaults they accept; with none, arg_count
		// is 0 and all three defaults are -1.
		this.arg_count = 0;
		this.default1 = -1;
		this.default2 = -1;
		this.default3 = -1;
	}

	CameraCommands(DMCC_COMMANDS command, int mw_command_arg, int mw_command_arg2, final boolean gets, final boolean sets,
				   final boolean defaults, final boolean resets, final int default1)
	{
		super();

		this.command = command;
		this.commandOrdinal = command.ordinal();

		this.mw_command_arg1 = mw_command_arg;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 1;
		this.default1 = default1;
		this.default2 = -1;
		this.default3 = -1;
	}

	CameraCommands(DMCC_COMMANDS command, int mw_command_arg, int mw_command_arg2, final boolean gets, final boolean sets,
				   final boolean defaults, final boolean resets,
				   final int default1, final int default2)
	{
		super();

		this.command = command;
		this.commandOrdinal = command.ordinal();

		this.mw_command_arg1 = mw_command_arg;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 2;
		this.default1 = default1;
		this.default2 = default2;
		this.default3 = -1;
	}

	CameraCommands(DMCC_COMMANDS command, int mw_command_arg, int mw_command_arg2, final boolean gets, final boolean sets,
				   final boolean defaults, final boolean resets,
				   final int default1, final int default2, final int default3)
	{
		super();

		this.command = command;
		this.commandOrdinal = command.ordinal();

		this.mw_command_arg1 = mw_command_arg;
		this.mw_command_arg2 = mw_command_arg2;
		this.gets = gets;
		this.sets = sets;
		this.defaults = defaults;
		this.resets = resets;
		this.arg_count = 3;
		this.default1 = default1;
		this.default2 = default2;
		this.default3 = default3;
	}

	/**
	 * True only when every bit of mw_code is set in the active-codes mask: with active codes
	 * 0b0110, mw_code 0b0010 gives true, while 0b0011 gives false because bit 0 is clear.
	 */
	private final boolean isBarcodeSymbologyActive(int mw_code)
	{
		final int codes = BarcodeScanner.MWBgetActiveCodes();

		return (codes & mw_code) == mw_code;
	}

	/**
	 * Same all-bits test, applied to the subcode mask of the given code.
	 */
	private final boolean isBarcodeSymbologySubcodeActive(int mw_code, int mw_subcode)
	{
		final int subcodes = BarcodeScanner.MWBgetActiveSubcodes(mw_code);

		return (subcodes & mw_subcode) == mw_subcode;
	}

	/**
	 * Same all-bits test on the flag mask of mw_code; a flag of 0 always tests as active.
	 */
	public final boolean isBarcodeSymbologySettingActive(int mw_code, int mw_id)
	{
		final int settings = BarcodeScanner.MWBgetFlags(mw_code);

		return (settings & mw_id) == mw_id;
	}

	/**
	 * Clears each listed flag in turn; an empty list does nothing. Used before enabling one option
	 * so that only the chosen option flag ends up set.
	 */
	private final void disableAllFlags(final int code_type, final int[] flag_list)
	{
		for (final int flag : flag_list)
		{
			BarcodeScanner.MWBdisableFlag(code_type, flag);
		}
	}

	/**
	 * value1 carries the on/off state or the new setting, value2 and value3 the extra parameters
	 * of the MIN_MAX and BEEP_GOOD commands. A successful SET, and any op a group does not handle,
	 * returns the empty string.
	 */
	public String run(Operation op, int value1, int value2, int value3)
	{
		String result = "";
		// Only exactly 1 counts as on; 0, 2 or -1 all count as off.
		final boolean value1BOOL = (value1 == 1);

		/*
		Commands are dispatched by their ordinal: the boundaries stored in commandGroups must match the order
		in which the commands are enumerated, so any change to that order needs the boundaries checked again.
		 */

		allSymbologies:if ((commandOrdinal) >= 0 && commandGroups[0] > commandOrdinal)	// Symbologies group one-to-one
		{
			// The labelled break lets an "ON" answer skip the "OFF" assignment at the end of this
			// GET branch.
			if (op == Operation.GET)
			{
				// PDF417 is tested as subcode mw_command_arg2 of code mw_command_arg1 rather than
				// as a whole code.
				if (command != DMCC_COMMANDS.SYMBOL_PDF417)	// PDF417 is handled as a subcode
				{
					if (isBarcodeSymbologyActive(mw_command_arg1))
					{
						result = "ON";
						break allSymbologies;
					}
				}
				else
				{
					if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
					{
						result = "ON";
						break allSymbologies;
					}
				}

				result = "OFF";
			}
			else if (op == Operation.SET)
			{
				// SET mirrors GET: the whole code is switched, or only the subcode for PDF417.
				if (value1BOOL)	// 0/1
				{
					if (command != DMCC_COMMANDS.SYMBOL_PDF417)
					{
						BarcodeScanner.MWBenableCode(mw_command_arg1);
					}
					else
					{
						BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
					}
				}
				else
				{
					if (command != DMCC_COMMANDS.SYMBOL_PDF417)
					{
						BarcodeScanner.MWBdisableCode(mw_command_arg1);
					}
					else
					{
						BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
					}
				}
			}
		}
		else if (commandOrdinal >= commandGroups[0] && commandGroups[1] > commandOrdinal)	// Symbology subcodes group one-to-one
		{
			// Here mw_command_arg1 is the parent code and mw_command_arg2 the subcode bit.
			if (op == Operation.GET)
			{
				if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
				{
					result = "ON";
				}
				else
				{
					result = "OFF";
				}
			}
			else if (op == Operation.SET)
			{
				if (value1BOOL)
				{
					BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
				}
				else
				{
					BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
				}
			}
		}
		else if (commandOrdinal >= commandGroups[1] && commandGroups[2] > commandOrdinal)	// "SPECIAL" SYMB group - more complex format
		{
			if (op == Operation.GET)
			{
				// On/off options report the live flag; the numbered options report the stored
				// option number, so they reflect the last valid SET or the value given at
				// construction.
				switch (command)
				{
					case C39_CHKCHAR:
					case C39_ASCII:
						if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
						{
							result = "ON";
						}
						else
						{
							result = "OFF";
						}
						break;

					case I2O5_CHKCHAR:
						if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
						{
							result = "ON";
						}
						else
						{
							result = "OFF";
						}
						break;

					case C11_CHKCHAR_OPTION:
						result = String.valueOf(mw_command_arg2);
						break;

					case MSI_CHKCHAR_OPTION:
						result = String.valueOf(mw_command_arg2);
						break;

					case UPC_EAN_SUPPLEMENT:
						result = String.valueOf(mw_command_arg2);
						break;

					case C93_ASCII:
						if (isBarcodeSymbologySettingActive(mw_command_arg1, mw_command_arg2))
						{
							result = "ON";
						}
						else
						{
							result = "OFF";
						}
						break;
				}
			}

			else if (op == Operation.SET)	// Check the value bound, handle bad parameters
			{
				switch (command)
				{
					case C39_ASCII:
						if (value1BOOL)
						{
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						}
						else
						{
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						}
						break;

					case C39_CHKCHAR:
						if (value1BOOL)
						{
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						}
						else
						{
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						}
						break;

					case I2O5_CHKCHAR:
						if (value1BOOL)
						{
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						}
						else
						{
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						}
						break;

					case C11_CHKCHAR_OPTION:
						// Options 1 and 2 map to indices 0 and 1. If the stored option is 1, array
						// entry 0 is checked; if that flag is set and value1 is 2, all listed
						// flags are cleared and entry 1 is enabled. If it is not set, only the
						// stored number changes.
						if (1 <= value1 && 2 >= value1)
						{
							// The flags are only switched when the previously selected option is active
							boolean shouldresetval = isBarcodeSymbologySettingActive(mw_command_arg1, C11_CHKCHAR_OPTION[mw_command_arg2 - 1]);
							// Must follow the check above, which needs the previous option's
							// index.
							mw_command_arg2 = value1;

							if (shouldresetval)
							{
								disableAllFlags(mw_command_arg1, C11_CHKCHAR_OPTION);

								BarcodeScanner.MWBenableFlag(mw_command_arg1, C11_CHKCHAR_OPTION[mw_command_arg2 - 1]);
							}
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;

					case MSI_CHKCHAR_OPTION:
						// Unlike C11, the option value is used directly as the index, so 0 through
						// 5 select entries 0 through 5 of the array.
						if (0 <= value1 && 5 >= value1)
						{
							// The flags are only switched when the previously selected option is active
							boolean shouldresetval = isBarcodeSymbologySettingActive(mw_command_arg1, MSI_CHKCHAR_OPTION[mw_command_arg2]);
							mw_command_arg2 = value1;

							if (shouldresetval)
							{
								disableAllFlags(mw_command_arg1, MSI_CHKCHAR_OPTION);

								BarcodeScanner.MWBenableFlag(mw_command_arg1, MSI_CHKCHAR_OPTION[mw_command_arg2]);
							}
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;

					case UPC_EAN_SUPPLEMENT:
						// The option value itself is the flag: a positive value such as 3 enables
						// flag 3 of mw_command_arg1, and 0 goes to MWBdisableFlag.
						if (0 <= value1 && 4 >= value1)
						{
							mw_command_arg2 = value1;
							boolean shouldAdd = (mw_command_arg2 > 0);

							if (shouldAdd)
							{
								BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
							}
							else
							{
								BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
							}
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;

					case C93_ASCII:
						if (value1BOOL)
						{
							BarcodeScanner.MWBenableFlag(mw_command_arg1, mw_command_arg2);
						}
						else
						{
							BarcodeScanner.MWBdisableFlag(mw_command_arg1, mw_command_arg2);
						}
						break;
				}
			}
		}
		else if (commandOrdinal >= commandGroups[2] && commandGroups[3] > commandOrdinal)	// Special MIN_MAX type - more complex - 2 extra parameters
		{
			// Answers in the form "state min max", for example "ON 4 40".
			if (op == Operation.GET)
			{
				String minlen_state = "OFF";
				if (minlen_state_ON_OFF)
				{
					minlen_state = "ON";
				}

				result = minlen_state + " " + String.valueOf(mw_command_arg2) + " " + String.valueOf(mw_command_arg3);
			}

			else if (op == Operation.SET)
			{
				// Accepted only when 4 <= min <= 80 and min <= max <= 80: (1, 10, 20) passes, (1,
				// 3, 20) fails on the minimum and (1, 30, 20) fails because the maximum is below
				// the minimum. A rejected SET changes nothing.
				if (!(value2 < 4 || 80 < value2 || value3 < value2 || 80 < value3)) // Handle bad parameters
				{
					minlen_state_ON_OFF = value1BOOL;
					mw_command_arg2 = value2;
					mw_command_arg3 = value3;

					if (minlen_state_ON_OFF)
					{
						BarcodeScanner.MWBsetMinLength(mw_command_arg1, mw_command_arg2);
					}
					else
					{
						BarcodeScanner.MWBsetMinLength(mw_command_arg1, 0);
					}
				}
				else
				{
					result = INVALID_PARAM_OR_MISSING_FEATURE;
				}
			}
		}
		else if (commandOrdinal >= commandGroups[3] && commandGroups[4] > commandOrdinal)	// Common SCANNER_CAMERA commands
		{
			// Effort and orientation are echoed from the stored value rather than read back from
			// the scanner.
			if (op == Operation.GET)
			{
				switch (command)
				{
					case DECODER_EFFORT:
						result = String.valueOf(mw_command_arg2);
						break;

					case DECODER_1D_SYMBOLORIENTATION:
						result = String.valueOf(mw_command_arg2);
						break;

					case DEVICE_FIRMWARE_VER:
						result = libVersion;
						break;
				}
			}
			else if (op == Operation.SET)
			{
				// Check the value bounds in SET, handle bad parameters
				switch (command)
				{
					case DECODER_EFFORT:
						// Levels 1 to 5 go straight to MWBsetLevel.
						if (1 <= value1 && 5 >= value1)
						{
							mw_command_arg2 = value1;
							BarcodeScanner.MWBsetLevel(mw_command_arg2);
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;

					case DECODER_1D_SYMBOLORIENTATION:
						// 0 to 3 index the DECODER_1D_SYMBOLORIENTATION array; the index is stored
						// for GET, and the array entry is what the scanner receives.
						if (0 <= value1 && 3 >= value1)
						{
							mw_command_arg2 = value1;

							BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[mw_command_arg2]);
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;

					case DEVICE_FIRMWARE_VER:
						// The library version is read-only.
						result = INVALID_COMMAND;
						break;
				}
			}
		}
		else if (commandOrdinal >= commandGroups[4])	// Special COMMON commands
		{
			// Most of these settings are static CameraConnector fields, so one SET changes them
			// for every instance that reads them.
			if (op == Operation.GET)
			{
				switch (command)
				{
					case BEEP_GOOD:
						// Beep count then pitch, for example "2 1".
						result = String.valueOf(CameraConnector.numberOfBeeps) + " " + String.valueOf(CameraConnector.beepPitch);
						break;
					case DEVICE_NAME:

						result = deviceName;
						break;
					case DEVICE_ID:

						// The first default given at construction, or -1 if none was given.
						result = String.valueOf(default1);
						break;
					case DEVICE_SERIAL_NUMBER:
						result = BarcodeScanner.MWBgetDeviceID();
						break;
					case TRIGGER_TYPE:
						result = String.valueOf(CameraConnector.param_triggerType);
						break;
					case LIGHT_AIMER:
						result = String.valueOf(mw_command_arg2);
						break;
					case LIGHT_AIMER_TIMEOUT:
						result = String.valueOf(mw_command_arg2);
						break;
					case LIGHT_INTERNAL_ENABLE:
						if (CameraConnector.param_startWithFlash)
						{
							result = "ON";
						}
						else
						{
							result = "OFF";
						}
						break;
					case IMAGE_FORMAT:
						result = String.valueOf(CameraConnector.param_imageFormat);
						break;
					case IMAGE_QUALITY:
						result = String.valueOf(CameraConnector.param_jpegQuality);
						break;
					case IMAGE_SIZE:
						result = String.valueOf(CameraConnector.param_imageSize);
						break;
					case DATA_RESULT_TYPE:
						result = String.valueOf(CameraConnector.param_resultType);
						break;
					case FOCUS_FOCUSTIME:
						// Integer division truncates, so 2500 ms reports as 2.
						result = String.valueOf((CameraConnector.param_focusTime / 1000)); // Convert ms to sec
						break;
					case DECODER_MAX_SCAN_TIMEOUT:
						result = String.valueOf(CameraConnector.param_timeout / 1000);
						break;
					case COM_DMCC_RESPONSE:
						result = String.valueOf(CameraConnector.param_dmcc_response);
						break;
					case COM_DMCC_HEADER:
						result = String.valueOf(CameraConnector.param_dmcc_header);
						break;

					// MicroPDF417 is handled as a subcode, like PDF417.
					case SYMBOL_MICROPDF417:
						if (isBarcodeSymbologySubcodeActive(mw_command_arg1, mw_command_arg2))
						{
							result = "ON";
						}
						else
						{
							result = "OFF";
						}
						break;
				}
			}
			else if (op == Operation.SET)
			{
				switch (command)
				{
					case BEEP_GOOD:
						// Count 0 to 3 and pitch 0 to 2 are checked together, so if either is out
						// of range neither changes.
						if ((0 <= value1 && 3 >= value1) && (0 <= value2 && 2 >= value2))
						{
							CameraConnector.numberOfBeeps = value1;
							CameraConnector.beepPitch = value2;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}

						break;
					case DEVICE_NAME:
						// Accepted but ignored, returning the empty success string.
						break;
					case DEVICE_ID:
					case DEVICE_SERIAL_NUMBER:
						result = INVALID_COMMAND;
						break;
					case TRIGGER_TYPE:
						// Only trigger types 2 and 5 are accepted.
						if (value1 == 2 || value1 == 5)
						{
							CameraConnector.param_triggerType = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case LIGHT_AIMER:
						if (value1 == 0 || value1 == 1)
						{
							// Kept only in this object; nothing is sent to the scanner or the
							// connector.
							mw_command_arg2 = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case LIGHT_AIMER_TIMEOUT:
						if (value1 >= 0 && value1 <= 600)
						{
							// 0 to 600 is accepted and, like the aimer state, only stored here.
							mw_command_arg2 = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case LIGHT_INTERNAL_ENABLE:
						// Ignored unless the camera mode is 0 or 3
						if ((CameraConnector.param_cameraMode == 0) || (CameraConnector.param_cameraMode == 3))
						{
							// In any other camera mode both fields stay unchanged, yet the result
							// stays empty and the caller sees success.
							CameraConnector.param_startWithFlash = value1BOOL;
							CameraConnector.param_lightInternalEnable = value1BOOL;
						}

						break;
					case IMAGE_FORMAT:
						if (value1 >= 0 && value1 <= 2)
						{
							CameraConnector.param_imageFormat = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case IMAGE_QUALITY:
						if (value1 >= 0 && value1 <= 100)
						{
							CameraConnector.param_jpegQuality = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case IMAGE_SIZE:
						if (value1 >= 0 && value1 <= 3)
						{
							CameraConnector.param_imageSize = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case DATA_RESULT_TYPE:
						// No range check is done; each array entry takes one bit of value1, so 5
						// (binary 101) sets entries 0 and 2 true and all others false, and bits
						// beyond the array length are ignored.
						CameraConnector.param_resultType = value1;
						// The connector sends the result types whose flags are set (bit i: DMCC_RESULT_TYPE 1 << i).
						for (int i = 0; i < CameraConnector.param_resultTypeArray.length; i++)
							CameraConnector.param_resultTypeArray[i] = (value1 & (1 << i)) != 0;
						break;
					case FOCUS_FOCUSTIME:

						if (value1 >= 0 && value1 <= 10)
						{
							// Seconds become milliseconds in both the refocusing delay and the
							// stored focus time, so 3 becomes 3000.
							CameraManager.REFOCUSING_DELAY = CameraConnector.param_focusTime = value1 * 1000;    // Convert sec to ms
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}

						break;
					case DECODER_MAX_SCAN_TIMEOUT:
						if (value1 >= 0)
						{    // Number of seconds
							// Only negative values are rejected, and 0 is accepted.
							CameraConnector.param_timeout = value1 * 1000;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case COM_DMCC_RESPONSE:

						// Accepted response modes are 0 to 2.
						if (value1 >= 0 && value1 <= 2)
						{
							CameraConnector.param_dmcc_response = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case COM_DMCC_HEADER:

						// Accepted header modes are 0 to 2.
						if (value1 >= 0 && value1 <= 2)
						{
							CameraConnector.param_dmcc_header = value1;
						}
						else
						{
							result = INVALID_PARAM_OR_MISSING_FEATURE;
						}
						break;
					case SYMBOL_MICROPDF417:
						if (value1BOOL)
						{
							// Switches the MicroPDF417 subcode under its parent code, the same way
							// the PDF417 branch does.
							BarcodeScanner.MWBenableSubcode(mw_command_arg1, mw_command_arg2);
						}
						else
						{
							BarcodeScanner.MWBdisableSubcode(mw_command_arg1, mw_command_arg2);
						}
						break;
				}

			}
			else if (op == Operation.OTHER)
			{
				// BEEP and TRIGGER are not acted on here; they return the EXTERNAL_IMPLEMENTATION
				// marker instead.
				switch (command)
				{
					case BEEP:
						result = EXTERNAL_IMPLEMENTATION;
						break;

					case TRIGGER:
						result = EXTERNAL_IMPLEMENTATION;
						break;
				}
			}

		}
		// Empty for a successful SET or an unhandled op, otherwise the GET answer or an error
		// constant.
		return result;
	}
}
