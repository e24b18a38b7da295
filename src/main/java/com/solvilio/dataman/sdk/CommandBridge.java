package com.solvilio.dataman.sdk;

import java.util.Locale;

/**
 * Runs the SET and GET commands of CommonData's command list through one CameraCommands each, and
 * resets them to their defaults. Answers as CameraConnector expects: "" or a value for a handled
 * command, "101" (INVALID_COMMAND) or "102" (INVALID_PARAM_OR_MISSING_FEATURE) for a refused one,
 * and CommonData.EXTERNAL_IMPLEMENTATION ("501", the same String CameraConnector compares with ==)
 * for a command the bridge does not handle: one not in the list, or one the connector implements
 * itself (those whose commandData default is EXTERNAL_IMPL_CODE, e.g. TRIGGER, DEVICE.TYPE).
 */
class CommandBridge extends CommonData {

    /** Parent decoder codes, as commandData gives them for SYMBOL.C25's family and the postal codes. */
    private static final int C25_CODE = 256;
    private static final int POSTAL_CODE = 32768;
    /** PDF417's decoder code and the subcodes that tell standard PDF417 from MicroPDF417. */
    private static final int PDF_CODE = 64;
    private static final int PDF_SUBCODE_PDF417 = 1;
    private static final int PDF_SUBCODE_MICROPDF417 = 2;

    /**
     * Indexed by ordinal. run indexes this and commandData by commandStrings position, so all
     * three must share the enum's order.
     */
    private final CameraCommands[] commands = new CameraCommands[DMCC_COMMANDS_Array.length];

    CommandBridge() {
        for (DMCC_COMMANDS command : DMCC_COMMANDS_Array) {
            commands[command.ordinal()] = create(command);
        }
    }

    private static int bit(boolean on) {
        return on ? 1 : 0;
    }

    /**
     * The arguments of each command group (see CameraCommands.run): symbologies carry their
     * decoder code, subcodes their parent code and subcode bit, the special options their code
     * and flag or option, the code sizes their code with "ON 4 40", and the common settings
     * their current value; defaults come from CommonData's default masks and commandData.
     */
    private static CameraCommands create(DMCC_COMMANDS command) {
        int ordinal = command.ordinal();
        int data = commandData[ordinal];
        // commandGroups holds the ordinal boundaries: symbologies, subcodes, special options, code
        // sizes, then the rest.
        if (ordinal < commandGroups[0]) {
            // PDF417 and MicroPDF417 share one decoder code and differ only in subcode.
            if (command == DMCC_COMMANDS.SYMBOL_PDF417) {
                return new CameraCommands(command, PDF_CODE, PDF_SUBCODE_PDF417, true, true, true, true,
                        bit((PDF_DEFAULT_ACTIVE_SUBCODES & PDF_SUBCODE_PDF417) != 0));
            }
            return new CameraCommands(command, data, 0, true, true, true, true,
                    bit((DEFAULT_ACTIVE_CODES & data) != 0));
        }
        if (ordinal < commandGroups[1]) {
            int parent, defaults;
            // These ranges rely on enum order: DataBar subcodes end at DATABAR_RSS14STACK, the C25
            // family at SYMBOL_MATRIX, UPC/EAN at UPC_EAN_UPCE1, and the postal subcodes follow.
            if (ordinal <= DMCC_COMMANDS.DATABAR_RSS14STACK.ordinal()) {
                parent = commandData[DMCC_COMMANDS.SYMBOL_DATABAR.ordinal()];
                defaults = RSS_SUBCODES_TO_ENABLE;
            } else if (ordinal <= DMCC_COMMANDS.SYMBOL_MATRIX.ordinal()) {
                parent = C25_CODE;
                defaults = C25_DEFAULT_ACTIVE_SUBCODES;
            } else if (ordinal <= DMCC_COMMANDS.UPC_EAN_UPCE1.ordinal()) {
                parent = commandData[DMCC_COMMANDS.SYMBOL_UPC_EAN.ordinal()];
                defaults = EANUPC_SUBCODES_TO_ENABLE;
            } else {
                parent = POSTAL_CODE;
                defaults = POSTAL_DEFAULT_ACTIVE_SUBCODES;
            }
            return new CameraCommands(command, parent, data, true, true, true, true, bit((defaults & data) != 0));
        }
        if (ordinal < commandGroups[2]) {
            int code;
            int defaultValue = 0;
            switch (command) {
                // Only C11, UPC_EAN_SUPPLEMENT and the MSI option default to their commandData.
                // The C25, C39 and C93 options default to 0.
                case C11_CHKCHAR_OPTION: code = commandData[DMCC_COMMANDS.SYMBOL_C11.ordinal()]; defaultValue = data; break;
                case I2O5_CHKCHAR: code = C25_CODE; break;
                case C39_CHKCHAR:
                case C39_ASCII: code = commandData[DMCC_COMMANDS.SYMBOL_C39.ordinal()]; break;
                case C93_ASCII: code = commandData[DMCC_COMMANDS.SYMBOL_C93.ordinal()]; break;
                case UPC_EAN_SUPPLEMENT: code = commandData[DMCC_COMMANDS.SYMBOL_UPC_EAN.ordinal()]; defaultValue = data; break;
                default: code = commandData[DMCC_COMMANDS.SYMBOL_MSI.ordinal()]; defaultValue = data; break;
            }
            return new CameraCommands(command, code, data, true, true, true, true, defaultValue);
        }
        if (ordinal < commandGroups[3]) {
            // The default values are 1, 4 and 40, which is "ON 4 40".
            return new CameraCommands(command, data, 4, true, true, true, true, 1, 4, 40);
        }
        if (data == EXTERNAL_IMPL_CODE) {
            return new CameraCommands(command, 0, 0, false, false, false, false, EXTERNAL_IMPL_CODE);
        }
        switch (command) {
            case DEVICE_FIRMWARE_VER:
                return new CameraCommands(command, 0, 0, true, false, false, false);
            case DEVICE_ID:
            case DEVICE_NAME:
            case DEVICE_SERIAL_NUMBER:
                return new CameraCommands(command, 0, 0, true, true, false, false, data);
            case BEEP_GOOD:
                // beepPitch is read once, when the bridge is built.
                return new CameraCommands(command, 0, 0, true, true, true, true, data, CameraConnector.beepPitch);
            case SYMBOL_MICROPDF417:
                return new CameraCommands(command, PDF_CODE, PDF_SUBCODE_MICROPDF417, true, true, true, true,
                        bit((PDF_DEFAULT_ACTIVE_SUBCODES & PDF_SUBCODE_MICROPDF417) != 0));
            default:
                return new CameraCommands(command, 0, data, true, true, true, true, data);
        }
    }

    /** "ON"/"OFF" as 1/0, a number as itself; null when missing or neither. */
    private static Integer value(String parameter) {
        if (parameter == null || parameter.isEmpty()) return null;
        if (parameter.equals(stringTrue)) return 1;
        if (parameter.equals(stringFalse)) return 0;
        try {
            return Integer.parseInt(parameter);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** cmdType "SET" or "GET", then the command's name and up to three values. */
    String run(String cmdType, String commandParameter, String parameter1, String parameter2, String parameter3) {
        int index = -1;
        // Locale.US keeps the upper-casing of names independent of the device's language.
        String name = commandParameter.toUpperCase(Locale.US);
        for (int i = 0; i < commandStrings.length; i++) {
            // No break, so if a name appears twice the last match is used.
            if (commandStrings[i].equals(name)) index = i;
        }
        if (index < 0 || commandData[index] == EXTERNAL_IMPL_CODE) return EXTERNAL_IMPLEMENTATION;
        CameraCommands command = commands[index];

        // cmdType is compared case-sensitively. Anything but "SET" or "GET" falls through to
        // EXTERNAL_IMPLEMENTATION.
        if (cmdType.equals("GET")) {
            if (!command.gets) return INVALID_COMMAND;
            return command.run(Operation.GET, -1, -1, -1);
        }
        if (cmdType.equals("SET")) {
            if (!command.sets) return INVALID_COMMAND;
            Integer value1 = value(parameter1), value2 = value(parameter2), value3 = value(parameter3);
            // A command takes as many values as it has defaults; DEVICE.NAME takes a text.
            if (command.command != DMCC_COMMANDS.DEVICE_NAME
                    && (value1 == null || (command.arg_count >= 2 && value2 == null) || (command.arg_count >= 3 && value3 == null))) {
                return INVALID_PARAM_OR_MISSING_FEATURE;
            }
            // Values that are missing but not required are passed as -1.
            return command.run(Operation.SET, value1 == null ? -1 : value1,
                    value2 == null ? -1 : value2, value3 == null ? -1 : value3);
        }
        return EXTERNAL_IMPLEMENTATION;
    }

    /**
     * CONFIG.DEFAULT (deviceDefault false) sets back every command marked for defaults;
     * DEVICE.DEFAULT also those marked for resets.
     */
    void resetSDK(boolean deviceDefault) {
        for (CameraCommands command : commands) {
            // Commands with no values, or without SET, are never reset; this includes the
            // connector's own commands.
            if (command.arg_count == 0 || !command.sets) continue;
            if (command.defaults || (deviceDefault && command.resets)) {
                command.run(Operation.SET, command.default1, command.default2, command.default3);
            }
        }
    }
}
