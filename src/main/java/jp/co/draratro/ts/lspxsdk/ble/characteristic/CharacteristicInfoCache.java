/*
 * Builds a static table describing each known characteristic and answers lookups against it. Each
 * row holds its UUID, the UUID of its service, an integer and a three-flag Authority, and many
 * rows also hold a Range pair and a command descriptor made from a CPInfo type and one or two
 * numeric codes. The static initializer fills the table once, when the class is first initialized,
 * and every public method afterwards only walks it from front to back. The order of the add calls
 * therefore decides which row a UUID lookup finds and the order of every list handed back. The
 * list returned by the accessor is the same object the lookups read.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic;

import java.util.ArrayList;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.AppCommandCPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.BondManageCPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.CPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.apphuge.AppCommandExCPInfo;

/**
 * Every member is static, so there is one table per class loader, shared by all callers. The
 * implicit constructor creates an object with no state of its own.
 */
public class CharacteristicInfoCache {
    /**
     * Backing list for every lookup. It is mutable and not final, and the static block is the only
     * code here that adds to it. Because getAllCharacteristicList returns this same object,
     * anything a caller adds or removes is seen by later lookups. Searches are linear in insertion
     * order, so each lookup costs one pass over the list.
     */
    static private ArrayList<CharacteristicBasicInformation> characteristicInfoList = new ArrayList<>();

    static {
        // The static block runs once, during class initialization, and the JVM makes other threads
        // wait until it finishes, so no static method here can observe a partly built table. This
        // first row uses the four-argument form, which supplies neither a Range nor a command
        // descriptor.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.DeviceName,
                UUIDList.Service.GenericAccess,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false)));

        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.BondedDeviceList,
                UUIDList.Service.BleModuleSettingService,
                1,
                new CharacteristicBasicInformation.Authority(true,false,false)));

        // BondingDeviceName is the first row with both of the first two Authority flags set; like
        // the rows above it, it has no Range and no command descriptor.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.BondingDeviceName,
                UUIDList.Service.BleModuleSettingService,
                0,
                new CharacteristicBasicInformation.Authority(true,true,false)));

        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.BleFirmwareRevisionString,
                UUIDList.Service.BleModuleSettingService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false)));

        // First row with a Range, using the five-argument form: Range but no command descriptor.
        // In every Range in this table the first value is smaller than the second, for example 1
        // and then 255 here.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.AutoSleepProximityTimeMinute,
                UUIDList.Service.BleModuleSettingService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(1,255)));

        // The only Range whose first value is negative, -30 to 4, so this pair spans zero and
        // holds signed values.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.TxPowerControl,
                UUIDList.Service.BleModuleSettingService,
                33,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(-30,4)));

        // Apart from the Integer.MAX_VALUE on GetBondedCurConDevID, 16384 is the largest Range
        // value in the table, and it does not fit in a single byte.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.AdvertiseIntervalControl,
                UUIDList.Service.BleModuleSettingService,
                18,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(32,16384)));

        // Only four rows set the third Authority flag: this one, ManageBondingControlPoint,
        // ApplicationCommandControlPoint and ApplicationCommandHugeControlPoint. All four use
        // Authority(false,true,true) and carry neither a Range nor a command descriptor.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.WebAPIpassthroughControlPoint,
                UUIDList.Service.WebApiPassThroughService,
                60928,
                new CharacteristicBasicInformation.Authority(false,true,true)));

        // Shares its service UUID and its integer with the control point above, but sets the first
        // two Authority flags instead of the last two. These two are the only rows in
        // WebApiPassThroughService.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.WebAPIpassthroughParam,
                UUIDList.Service.WebApiPassThroughService,
                60928,
                new CharacteristicBasicInformation.Authority(true,true,false)));

        // Every row below that carries a BondManageCPInfo sits in BleModuleSettingService, the
        // same service as this control point. A service filter on that UUID therefore returns this
        // control point together with those rows, after the settings rows added earlier.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ManageBondingControlPoint,
                UUIDList.Service.BleModuleSettingService,
                60929,
                new CharacteristicBasicInformation.Authority(false,true,true)));

        // Six-argument form: null fills the Range slot so that the command descriptor can follow.
        // Each BondManageCPInfo takes a CPInfo type and one code. Across all BondManageCPInfo rows
        // the codes are distinct: 0x01 to 0x07, 0x10 to 0x14, 0x24 to 0x26, 0x30, 0x31, 0xF0 and
        // 0xF1.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.DeleteBondedDevice,
                UUIDList.Service.BleModuleSettingService,
                18,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_DEVICE,0x01)));
        // This row and the next two share BOND_MANAGE_DEVICE, the integer 18 and
        // Authority(false,true,false) with DeleteBondedDevice. Only the code changes: 0x02 here,
        // then 0x03 and 0x04.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SetBondedDeviceAcceptFlag,
                UUIDList.Service.BleModuleSettingService,
                18,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_DEVICE,0x02)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SetBondedDeviceRejectFlag,
                UUIDList.Service.BleModuleSettingService,
                18,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_DEVICE,0x03)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SetBondedDeviceName,
                UUIDList.Service.BleModuleSettingService,
                18,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_DEVICE,0x04)));

        // BOND_ACTIVATE_BOND is also used by the two Debug rows further down, with codes 0xF0 and
        // 0xF1. These three are the only BondManageCPInfo rows whose integer is 0.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ActivateBondingMode,
                UUIDList.Service.BleModuleSettingService,
                0,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_ACTIVATE_BOND,0x10)));

        // The only row of type BOND_MANAGE_CON_DEV_NAME. Its code 0x05 sits between the
        // BOND_MANAGE_DEVICE codes 0x04 and 0x06.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SetBondedCurConDevName,
                UUIDList.Service.BleModuleSettingService,
                18,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_CON_DEV_NAME,0x05)));

        // The only BondManageCPInfo row with a Range, 0 to Integer.MAX_VALUE. It is also the only
        // BOND_MANAGE_DEVICE row that sets the first Authority flag rather than the second.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetBondedCurConDevID,
                UUIDList.Service.BleModuleSettingService,
                18,
                new CharacteristicBasicInformation.Authority(true,false,false),
                new CharacteristicBasicInformation.Range(0,Integer.MAX_VALUE),
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_DEVICE,0x06)));

        // The only row of type BOND_MANAGE_DEV_NUM, with code 0x07, closing the run that starts at
        // 0x01.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetBondedDevNum,
                UUIDList.Service.BleModuleSettingService,
                17,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_DEV_NUM,0x07)));

        // The four BOND_MANAGE_FLAG rows alternate between Get and Set, with consecutive codes
        // 0x11 to 0x14. Each Get row sets only the first Authority flag, and each Set row sets
        // only the second.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetAccessLimitFlag,
                UUIDList.Service.BleModuleSettingService,
                17,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_FLAG,0x11)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SetAccessLimitFlag,
                UUIDList.Service.BleModuleSettingService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_FLAG,0x12)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetPinCodeFlag,
                UUIDList.Service.BleModuleSettingService,
                17,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_FLAG,0x13)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SetPinCodeFlag,
                UUIDList.Service.BleModuleSettingService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_MANAGE_FLAG,0x14)));

        // The Debug rows reuse BOND_ACTIVATE_BOND with codes 0xF0 and 0xF1, kept apart from the
        // 0x10 used by ActivateBondingMode.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.DebugActivateOP,
                UUIDList.Service.BleModuleSettingService,
                0,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_ACTIVATE_BOND,0xF0)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.DebugDevDelAll,
                UUIDList.Service.BleModuleSettingService,
                0,
                new CharacteristicBasicInformation.Authority(false,true,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_ACTIVATE_BOND,0xF1)));
        // Three BOND_GET_ARRAY rows with codes 0x24 to 0x26, all with the integer 16 and only the
        // first Authority flag set.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetAdvertiseUuid1,
                UUIDList.Service.BleModuleSettingService,
                16,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_GET_ARRAY,0x24)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetAdvertiseUuid2,
                UUIDList.Service.BleModuleSettingService,
                16,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_GET_ARRAY,0x25)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetSystemTimeStamp,
                UUIDList.Service.BleModuleSettingService,
                16,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_GET_ARRAY,0x26)));
        // The two BOND_GET_VALUE rows, codes 0x30 and 0x31, share the integer 33 with
        // TxPowerControl.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetBleRssi,
                UUIDList.Service.BleModuleSettingService,
                33,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_GET_VALUE,0x30)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.GetBleIcRevision,
                UUIDList.Service.BleModuleSettingService,
                33,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new BondManageCPInfo(CPInfo.CPType.BOND_GET_VALUE,0x31)));

        // Rows from here through Initialize use ApplicationControlService. Apart from this control
        // point, each carries an AppCommandCPInfo with a CPInfo type and two codes. Wherever both
        // codes are nonzero, the first is the second plus one; SocMode, for example, has 0x21 and
        // 0x20. Rows that set only the first Authority flag have 0x00 as the second code. Rows
        // that set only the second flag have 0x00 as the first code.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ApplicationCommandControlPoint,
                UUIDList.Service.ApplicationControlService,
                65535,
                new CharacteristicBasicInformation.Authority(false,true,true)));
        // First AppCommandCPInfo row. Its codes 0x01 and 0x00 fit the first-flag-only pattern
        // described at the control point.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocWifiMacAddress,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x01, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocStatus,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x03, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocSoftwareVersion,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x04, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.WiVuTxSoftwareVersion,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x05, 0x00)));
        // The only row in the table whose three Authority flags are all false. Both of its codes
        // are 0x00.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocPowerState,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,false,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x00, 0x00)));
        // Range(0,255) appears on many AppCommandCPInfo rows, including rows that set only the
        // second Authority flag. The Range slot does not follow which codes are nonzero.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocMode,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x21, 0x20)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocNetTopology,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x31, 0x30)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocAppState,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x32, 0x00)));
        // First APP_COMMAND_NO_VAL row. Every row of this type in the table has
        // Authority(false,true,false), a first code of 0x00 and Range(0,255).
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.StopRunningApplication,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND_NO_VAL,0x00, 0x33)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SoftAPPassword,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x61, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.EnterWPSPBC,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND_NO_VAL,0x00, 0x62)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.CancelWPSPBC,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND_NO_VAL,0x00, 0x63)));
        // Read-only rows such as this one pass null for the Range even where neighbouring rows
        // give Range(0,255). A null Range is normal in this table and is not an error.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.AppEndpointInformation,
                UUIDList.Service.ApplicationControlService,
                9,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x64, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocPoster,
                UUIDList.Service.ApplicationControlService,
                18,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x67, 0x66)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocPreInstalledVersion,
                UUIDList.Service.ApplicationControlService,
                15,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x68, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SocWeather,
                UUIDList.Service.ApplicationControlService,
                18,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x6A, 0x69)));
        // Follows the second-flag-only code pattern with 0x00 and 0x6B, but unlike the nearby
        // command rows its integer is 0.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.StaReconnect,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x00, 0x6B)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.WiVuStatus,
                UUIDList.Service.ApplicationControlService,
                10,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x70, 0x00)));

        // Projector rows use codes in the 0x100 block, in pairs such as 0x101 and 0x100, then
        // 0x111 and 0x110. Range(0,1) here is the narrowest Range in the table.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorFocusAssist,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,1),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x101, 0x100)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorAutoKeystone,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,1),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x111, 0x110)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorAutoBrightness,
                UUIDList.Service.ApplicationControlService,
                8,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x121, 0x120)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorAutoPicDirection,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x131, 0x130)));
        // The only APP_COMMAND_FOCUS row. Its codes 0x141 and 0x140 still follow the plus-one
        // pairing, and ProjectorFocusLimits below takes the next code, 0x142, as a read-only row.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorFocus,
                UUIDList.Service.ApplicationControlService,
                34,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND_FOCUS,0x141, 0x140)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorFocusLimits,
                UUIDList.Service.ApplicationControlService,
                11,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x142, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorParameterRange,
                UUIDList.Service.ApplicationControlService,
                    13,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x181, 0x00)));
        // The only APP_COMMAND_KEYSTONE row. This row and the focus row are the only
        // AppCommandCPInfo rows whose type is neither APP_COMMAND nor APP_COMMAND_NO_VAL.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorKeystone,
                UUIDList.Service.ApplicationControlService,
                33,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND_KEYSTONE,0x151, 0x150)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorBrightness,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x161, 0x160)));
        // Range(0,3) appears on no other row.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorPictureDirection,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,3),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x171, 0x170)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ProjectorCondition,
                UUIDList.Service.ApplicationControlService,
                5,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x180, 0x00)));
        // Picture rows use the 0x500 block. Readable and writable rows pair 0x501 with 0x500 and
        // so on up to 0x561 with 0x560. The read-only parameter rows use 0x511 and 0x512, and the
        // two custom-parameter rows below take only second codes, 0x570 and 0x571.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureMode,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x501, 0x500)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureParameterRange,
                UUIDList.Service.ApplicationControlService,
                6,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x511, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureParameters,
                UUIDList.Service.ApplicationControlService,
                12,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x512, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureSaturation,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x521, 0x520)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureBrightness,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x531, 0x530)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureContrast,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x541, 0x540)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureSharpness,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x551, 0x550)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.PictureRGB,
                UUIDList.Service.ApplicationControlService,
                7,
                new CharacteristicBasicInformation.Authority(true,true,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x561, 0x560)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SaveAsCustomParameter,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x00, 0x570)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ResetCustomParameter,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x00, 0x571)));
        // Audio rows use the 0x200 and 0x210 pairs. AudioVolume and BatteryLevel are the only two
        // rows with Range(0,100).
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.AudioVolume,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,100),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x201, 0x200)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.AudioXloud,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,1),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x211, 0x210)));
        // System rows use the 0x800 block. The read-only rows from BatteryLevel to
        // SystemWakingHours carry first codes 0x821 to 0x844 and a second code of 0x00.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.Power,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x801, 0x800)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.AutoSleep,
                UUIDList.Service.ApplicationControlService,
                2,
                new CharacteristicBasicInformation.Authority(true,true,false),
                    null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x811, 0x810)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.BatteryLevel,
                UUIDList.Service.ApplicationControlService,
                4,
                new CharacteristicBasicInformation.Authority(true,false,false),
                new CharacteristicBasicInformation.Range(0,100),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x821, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.Region,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                    null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x822, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SysConSWVersion,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x831, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.LDSWVersion,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x841, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SystemLogData,
                UUIDList.Service.ApplicationControlService,
                3,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x842, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SystemWakingHours,
                UUIDList.Service.ApplicationControlService,
                16,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x844, 0x00)));
        // DemoMode pairs 0xE01 with 0xE00. The three command rows after it take only second codes:
        // 0xF00, 0xF10 and 0xF11.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.DemoMode,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(true,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0xE01, 0xE00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.Reboot,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND_NO_VAL,0x00, 0xF00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.FactoryReset,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND_NO_VAL,0x00, 0xF10)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.Initialize,
                UUIDList.Service.ApplicationControlService,
                17,
                new CharacteristicBasicInformation.Authority(false,true,false),
                new CharacteristicBasicInformation.Range(0,255),
                new AppCommandCPInfo(CPInfo.CPType.APP_COMMAND,0x00, 0xF11)));

        // A second control point in ApplicationControlService, with the same integer 65535 and
        // Authority(false,true,true) as ApplicationCommandControlPoint. The Param row after it
        // also uses 65535 but sets the first two flags instead.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ApplicationCommandHugeControlPoint,
                UUIDList.Service.ApplicationControlService,
                65535,
                new CharacteristicBasicInformation.Authority(false,true,true)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.ApplicationCommandHugeParam,
                UUIDList.Service.ApplicationControlService,
                65535,
                new CharacteristicBasicInformation.Authority(true,true,false)));
        // The only two rows carrying AppCommandExCPInfo. Both set only the first Authority flag
        // and use 0x00 as the second code. Because they are added last, every scan reaches them
        // after all other rows.
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.SoftAPName,
                UUIDList.Service.ApplicationControlService,
                0,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandExCPInfo(CPInfo.CPType.APP_COMMAND,0x60, 0x00)));
        characteristicInfoList.add(new CharacteristicBasicInformation(UUIDList.Characteristic.StaStatus,
                UUIDList.Service.ApplicationControlService,
                14,
                new CharacteristicBasicInformation.Authority(true,false,false),
                null,
                new AppCommandExCPInfo(CPInfo.CPType.APP_COMMAND,0x65, 0x00)));
    }

    /**
     * Returns the backing list itself, not a copy. Iteration follows the insertion order above.
     * Any change a caller makes to this list also changes what the UUID lookup, the notify list
     * and the service filter see afterwards.
     */
    static public ArrayList<CharacteristicBasicInformation> getAllCharacteristicList(){
        return characteristicInfoList;
    }

    /**
     * Linear search that returns the first row whose characteristic UUID matches uuid. It returns
     * null when uuid is null or no row matches. UUID.compareTo returns 0 exactly when both 64-bit
     * halves are equal, so the test behaves like equals. If two rows shared a UUID, the one added
     * earlier would always be returned.
     */
    static public CharacteristicBasicInformation getCharacteristicBasicInfo(UUID uuid){
        // Returning early here matters, because UUID.compareTo throws NullPointerException when
        // passed null.
        if(uuid==null) return null;
        for (CharacteristicBasicInformation info: characteristicInfoList) {
            // Rows that are null or have a null UUID are skipped instead of failing the whole
            // lookup. The getUuid null check must come before compareTo, since compareTo is called
            // on the row's UUID.
            if(info!=null && info.getUuid()!=null && info.getUuid().compareTo(uuid)==0) {
                return info;
            }
        }
        // Reached when nothing matches, so callers get the same null result as for a null argument
        // and must handle both cases.
        return null;
    }

    /**
     * Builds a new list on every call, holding the UUID of each row whose hasNotifyAuthority
     * returns true. The caller may change the returned list without affecting the table. Each call
     * costs one full pass over all rows.
     */
    static public ArrayList<UUID> getNotifyUuidList(){
        ArrayList<UUID> uuidList = new ArrayList<>();
        // Iterates in insertion order, so the UUIDs come out in the order their rows were added in
        // the static block.
        for (CharacteristicBasicInformation info: characteristicInfoList) {
            if(info.hasNotifyAuthority()){
                uuidList.add(info.getUuid());
            }
        }
        // When no row qualifies, the result is an empty list, not null.
        return  uuidList;
    }

    /**
     * Returns a new list of every row whose service UUID equals serviceUuid, in table order, or an
     * empty list when none match. For example, passing UUIDList.Service.WebApiPassThroughService
     * gives WebAPIpassthroughControlPoint followed by WebAPIpassthroughParam. A null serviceUuid
     * is not checked here, and UUID.compareTo throws NullPointerException when passed null.
     */
    static public ArrayList<CharacteristicBasicInformation> getServiceCharacteristicList(UUID serviceUuid){
        ArrayList<CharacteristicBasicInformation> characteristicList = new ArrayList<>();
        for (CharacteristicBasicInformation info: characteristicInfoList) {
            // A compareTo result of 0 means the two UUIDs are equal. Matching rows keep the order
            // in which they were added.
            if(info.getServiceUuid().compareTo(serviceUuid) == 0) characteristicList.add(info);
        }
        // The caller owns the returned list, but the rows inside it are the same objects the table
        // holds, not copies.
        return characteristicList;
    }


}
