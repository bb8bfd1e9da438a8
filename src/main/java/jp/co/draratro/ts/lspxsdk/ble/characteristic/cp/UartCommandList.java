/*
 * Defines numeric command codes, sorts them into set, get and notify groups, and resolves each one
 * to the characteristic UUID it belongs to. Every code except NoOeration falls into exactly one of
 * isSetCommand, isGetCommand and isNotifyCommand, and getParentUUID maps every one of them. Get,
 * set and notify codes for the same setting usually share one characteristic, so the code, not the
 * UUID, tells the requests apart. getParentUUIDEx builds a second UUID from the result of
 * getParentUUID by swapping in the APP_COMMAND_EX_MOSTBITS high half, and it relies on
 * getParentUUID finding the code.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.cp;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.apphuge.AppCommandExCPInfo;

public class UartCommandList {

    /**
     * NoOeration is in none of the three classification switches, and getParentUUID returns null
     * for it.
     */
    public static final int NoOeration = 0x00;

    public static final int GetSocWifiMacAddress = 0x01;
    public static final int GetSocDeviceName = 0x02;
    public static final int GetSocStatus = 0x03;
    public static final int GetSocSoftwareVersion = 0x04;
    public static final int GetWiVuTxSoftwareVersion = 0x05;
    /**
     * The get code here is the set code plus one: SetSocMode is 0x20 and GetSocMode is 0x21. Both
     * resolve to UUIDList.Characteristic.SocMode in getParentUUID.
     */
    public static final int GetSocMode = 0x21;
    public static final int SetSocMode = 0x20;
    public static final int GetSocNetTopology = 0x31;
    public static final int SetSocNetTopology = 0x30;
    public static final int StopRunningApplication = 0x33;
    /**
     * Notify codes carry the 0x8000 bit, which keeps them clear of every get and set code, since
     * all of those are below 0x1000. isNotifyCommand accepts only these four.
     */
    public static final int NotifySocModeChanged = 0x8010;
    public static final int NotifySocNetTopologyChanged = 0x8011;
    public static final int NotifySocApplicationStateChanged = 0x8012;
    public static final int GetSocAppState = 0x32;
    public static final int NotifySOCPowerStateChanged = 0x8000;
    public static final int GetSoftAPName = 0x60;
    public static final int GetSoftAPPassword = 0x61;
    public static final int EnterWPSPBC = 0x62;
    public static final int CancelWPSPBC = 0x63;
    public static final int GetAppEndpointInfo = 0x64;
    public static final int GetStaStatus = 0x65;
    public static final int GetPoster = 0x67;
    /**
     * The 0x60 to 0x70 block mixes one-shot commands such as EnterWPSPBC and StaReconnect, each
     * with its own characteristic, with Poster and Weather pairs whose get and set codes share one
     * characteristic.
     */
    public static final int SetPoster = 0x66;
    public static final int GetPreInstalledVersion = 0x68;
    public static final int SetWeather = 0x69;
    public static final int GetWeather = 0x6A;
    public static final int StaReconnect = 0x6B;
    public static final int GetWiVuStatus = 0x70;
    /**
     * Projector, audio and picture settings use a base code ending in 0 for set and the base plus
     * one for get. For example, SetPrjFocus is 0x140 and GetPrjFocus is 0x141, and the pair
     * resolves to one shared characteristic, ProjectorFocus. Read-only codes such as
     * GetPrjFocusLimits (0x142) take the next value and have a characteristic of their own.
     */
    public static final int GetPrjFocusAssist = 0x101;
    public static final int SetPrjFocusAssist = 0x100;
    public static final int GetPrjAutoKeystone = 0x111;
    public static final int SetPrjAutoKeystone = 0x110;
    public static final int GetPrjAutoBrightness = 0x121;
    public static final int SetPrjAutoBrightness = 0x120;
    public static final int GetPrjAutoPicDirection = 0x131;
    public static final int SetPrjAutoPicDirection = 0x130;
    public static final int GetPrjKeystone = 0x151;
    public static final int SetPrjKeystone = 0x150;
    public static final int GetPrjFocus = 0x141;
    public static final int SetPrjFocus = 0x140;
    public static final int GetPrjFocusLimits = 0x142;
    public static final int GetPrjBrightness = 0x161;
    public static final int SetPrjBrightness = 0x160;
    public static final int GetPrjPictureDirection = 0x171;
    public static final int SetPrjPictureDirection = 0x170;
    public static final int GetPrjCondition = 0x180;
    public static final int GetPrjParamRange = 0x181;
    public static final int GetAudioVolume = 0x201;
    public static final int SetAudioVolume = 0x200;
    public static final int GetAudioXloud = 0x211;
    public static final int SetAudioXloud = 0x210;
    public static final int GetPictureMode = 0x501;
    public static final int SetPictureMode = 0x500;
    public static final int GetPictureSaturation = 0x521;
    public static final int SetPictureSaturation = 0x520;
    public static final int GetPictureBrightness = 0x531;
    public static final int SetPictureBrightness = 0x530;
    public static final int GetPictureContrast = 0x541;
    public static final int SetPictureContrast = 0x540;
    public static final int GetPictureSharpness = 0x551;
    public static final int SetPictureSharpness = 0x550;
    public static final int GetPictureRGB = 0x561;
    public static final int SetPictureRGB = 0x560;
    /**
     * GetPictureParams and GetPictureParamRange are read-only and map to PictureParameters and
     * PictureParameterRange. SaveAsCustomParameter and ResetCustomParameter are set commands that
     * each map to their own characteristic.
     */
    public static final int GetPictureParams = 0x512;
    public static final int GetPictureParamRange = 0x511;
    public static final int SaveAsCustomParameter = 0x570;
    public static final int ResetCustomParameter = 0x571;
    public static final int GetPower = 0x801;
    public static final int SetPower = 0x800;
    public static final int GetRegion = 0x822;
    /**
     * Reboot (0xF00), FactoryReset (0xF10) and Initialize (0xF11) are all set commands with no
     * matching get code, and each has its own characteristic.
     */
    public static final int Reboot = 0xF00;
    public static final int FactoryReset = 0xF10;
    public static final int Initialize = 0xF11;
    public static final int GetSysConSWVersion = 0x831;
    public static final int GetLDSWVersion = 0x841;
    public static final int GetSystemLogData = 0x842;
    /**
     * getParentUUID maps this code, and isGetCommand lists it, so it counts as a get command.
     */
    public static final int GetSystemWakingHours = 0x844;
    /**
     * SetDemoMode 0xE00 and GetDemoMode 0xE01 share DemoMode, and SetAutoSleep 0x810 and
     * GetAutoSleep 0x811 share AutoSleep, following the plus-one pattern. GetBatteryLevel 0x821
     * and GetRegion 0x822 are read-only.
     */
    public static final int SetDemoMode = 0xE00;
    public static final int GetDemoMode = 0xE01;
    public static final int SetAutoSleep = 0x810;
    public static final int GetAutoSleep = 0x811;
    public static final int GetBatteryLevel = 0x821;

    /**
     * Returns true for the 32 write codes, including one-shot actions such as Reboot, EnterWPSPBC
     * and StopRunningApplication. The switch has no default, so any unlisted value, including the
     * notify codes and NoOeration, falls through to the false return after it. For example, 0x140
     * gives true and 0x141 gives false.
     */
    public static boolean isSetCommand(int operationCode) {

        switch (operationCode) {
            case EnterWPSPBC:
            case CancelWPSPBC:
            case SetPoster:
            case SetWeather:
            case StaReconnect:
            case SetDemoMode:
            case SetAutoSleep:
            case SetSocMode:
            case Initialize:
            case Reboot:
            case SetPrjFocusAssist:
            case SetPrjAutoKeystone:
            case SetPrjAutoBrightness:
            case SetPrjAutoPicDirection:
            case SetPrjKeystone:
            case SetPrjFocus:
            case SetPrjBrightness:
            case SetPrjPictureDirection:
            case SetAudioVolume:
            case SetAudioXloud:
            case SetPictureMode:
            case SetPictureSaturation:
            case SetPictureBrightness:
            case SetPictureContrast:
            case SetPictureSharpness:
            case SetPictureRGB:
            case SaveAsCustomParameter:
            case ResetCustomParameter:
            case SetPower:
            case FactoryReset:
            case SetSocNetTopology:
            case StopRunningApplication:
                return true;

        }
        return false;

    }


    /**
     * Returns true for the 46 read codes and false otherwise. No value is true both here and in
     * isSetCommand, so each code has a single group.
     */
    public static boolean isGetCommand(int operationCode) {

        switch (operationCode) {
            case GetSoftAPName:
            case GetSocWifiMacAddress:
            case GetSoftAPPassword:
            case GetWiVuStatus:
            case GetPoster:
            case GetWeather:
            case GetPreInstalledVersion:
            case GetDemoMode:
            case GetAutoSleep:
            case GetSocMode:
            case GetSocNetTopology:
            case GetSocAppState:
            case GetPrjFocusAssist:
            case GetPrjAutoKeystone:
            case GetPrjAutoBrightness:
            case GetPrjAutoPicDirection:
            case GetPrjKeystone:
            case GetPrjFocus:
            case GetPrjFocusLimits:
            case GetPrjBrightness:
            case GetPrjPictureDirection:
            case GetPrjCondition:
            case GetPrjParamRange:
            case GetAudioVolume:
            case GetAudioXloud:
            case GetPictureMode:
            case GetPictureSaturation:
            case GetPictureBrightness:
            case GetPictureContrast:
            case GetPictureSharpness:
            case GetPictureRGB:
            case GetPictureParamRange:
            case GetPictureParams:
            case GetPower:
            case GetAppEndpointInfo:
            case GetLDSWVersion:
            case GetSystemLogData:
            case GetSystemWakingHours:
            case GetRegion:
            case GetBatteryLevel:
            case GetSysConSWVersion:
            case GetSocDeviceName:
            case GetSocStatus:
            case GetSocSoftwareVersion:
            case GetWiVuTxSoftwareVersion:
            case GetStaStatus:
                return true;
            default:
                return false;
        }

    }


    /**
     * Only the four codes with the 0x8000 bit set return true. getParentUUID maps three of them to
     * the same characteristic as a related get code: NotifySocModeChanged (0x8010) and GetSocMode
     * (0x21) both give SocMode. NotifySOCPowerStateChanged is the exception, because its
     * SocPowerState characteristic has no get or set code in this class.
     */
    public static boolean isNotifyCommand(int operationCode) {

        switch (operationCode) {
            case NotifySocModeChanged:
            case NotifySocApplicationStateChanged:
            case NotifySocNetTopologyChanged:
            case NotifySOCPowerStateChanged:
                return true;
            default:
                return false;
        }
    }


    /**
     * Keeps the low 64 bits of the getParentUUID result and replaces the high 64 bits with
     * AppCommandExCPInfo.APP_COMMAND_EX_MOSTBITS, so the two UUIDs for a code differ only in the
     * high half. The code must be one that getParentUUID maps. For NoOeration or an unknown value,
     * val is null and the getLeastSignificantBits call throws NullPointerException.
     */
    public static UUID getParentUUIDEx(int operationCode) {

        UUID val = getParentUUID(operationCode);
        return new UUID(AppCommandExCPInfo.APP_COMMAND_EX_MOSTBITS, val.getLeastSignificantBits());

    }

    /**
     * Resolves a code to the characteristic it reads, writes or reports on. Related get, set and
     * notify codes share a case group and so share one UUID: 0x30, 0x31 and 0x8011 all give
     * SocNetTopology. One-shot and read-only codes map alone. NotifySocModeChanged has its own
     * case further down but returns the same SocMode as GetSocMode and SetSocMode.
     */
    public static UUID getParentUUID(int operationCode) {

        switch (operationCode) {

            case GetSocWifiMacAddress:
                return UUIDList.Characteristic.SocWifiMacAddress;
            case GetSocDeviceName:
                return UUIDList.Characteristic.SocDeviceName;
            case GetSocStatus:
                return UUIDList.Characteristic.SocStatus;
            case GetSocSoftwareVersion:
                return UUIDList.Characteristic.SocSoftwareVersion;
            case GetSocMode:
            case SetSocMode:
                return UUIDList.Characteristic.SocMode;
            case NotifySOCPowerStateChanged:
                return UUIDList.Characteristic.SocPowerState;
            case GetLDSWVersion:
                return UUIDList.Characteristic.LDSWVersion;
            case GetSystemLogData:
                return UUIDList.Characteristic.SystemLogData;
            case GetSystemWakingHours:
                return UUIDList.Characteristic.SystemWakingHours;
            case GetSocNetTopology:
            case SetSocNetTopology:
            case NotifySocNetTopologyChanged:
                return UUIDList.Characteristic.SocNetTopology;
            case GetSocAppState:
            case NotifySocApplicationStateChanged:
                return UUIDList.Characteristic.SocAppState;
            case StopRunningApplication:
                return UUIDList.Characteristic.StopRunningApplication;
            case NotifySocModeChanged:
                return UUIDList.Characteristic.SocMode;
            case GetSoftAPName:
                return UUIDList.Characteristic.SoftAPName;
            case GetSoftAPPassword:
                return UUIDList.Characteristic.SoftAPPassword;
            case GetWiVuTxSoftwareVersion:
                return UUIDList.Characteristic.WiVuTxSoftwareVersion;
            case GetPoster:
            case SetPoster:
                return UUIDList.Characteristic.SocPoster;
            case GetPreInstalledVersion:
                return UUIDList.Characteristic.SocPreInstalledVersion;
            case GetWeather:
            case SetWeather:
                return UUIDList.Characteristic.SocWeather;
            case StaReconnect:
                return UUIDList.Characteristic.StaReconnect;
            case GetWiVuStatus:
                return UUIDList.Characteristic.WiVuStatus;
            case EnterWPSPBC:
                return UUIDList.Characteristic.EnterWPSPBC;
            case CancelWPSPBC:
                return UUIDList.Characteristic.CancelWPSPBC;
            case GetAppEndpointInfo:
                return UUIDList.Characteristic.AppEndpointInformation;
            case GetStaStatus:
                return UUIDList.Characteristic.StaStatus;
            case GetSysConSWVersion:
                return UUIDList.Characteristic.SysConSWVersion;
            case GetPrjFocusAssist:
            case SetPrjFocusAssist:
                return UUIDList.Characteristic.ProjectorFocusAssist;
            case GetPrjAutoKeystone:
            case SetPrjAutoKeystone:
                return UUIDList.Characteristic.ProjectorAutoKeystone;
            case GetPrjAutoBrightness:
            case SetPrjAutoBrightness:
                return UUIDList.Characteristic.ProjectorAutoBrightness;
            case GetPrjAutoPicDirection:
            case SetPrjAutoPicDirection:
                return UUIDList.Characteristic.ProjectorAutoPicDirection;
            case GetPrjKeystone:
            case SetPrjKeystone:
                return UUIDList.Characteristic.ProjectorKeystone;
            case GetPrjFocus:
            case SetPrjFocus:
                return UUIDList.Characteristic.ProjectorFocus;
            case GetPrjFocusLimits:
                return UUIDList.Characteristic.ProjectorFocusLimits;
            case GetPrjBrightness:
            case SetPrjBrightness:
                return UUIDList.Characteristic.ProjectorBrightness;
            case GetPrjPictureDirection:
            case SetPrjPictureDirection:
                return UUIDList.Characteristic.ProjectorPictureDirection;
            case GetPrjCondition:
                return UUIDList.Characteristic.ProjectorCondition;
            case GetPrjParamRange:
                return UUIDList.Characteristic.ProjectorParameterRange;
            case GetAudioVolume:
            case SetAudioVolume:
                return UUIDList.Characteristic.AudioVolume;
            case GetAudioXloud:
            case SetAudioXloud:
                return UUIDList.Characteristic.AudioXloud;
            case GetPictureMode:
            case SetPictureMode:
                return UUIDList.Characteristic.PictureMode;
            case GetPictureSaturation:
            case SetPictureSaturation:
                return UUIDList.Characteristic.PictureSaturation;
            case GetPictureBrightness:
            case SetPictureBrightness:
                return UUIDList.Characteristic.PictureBrightness;
            case GetPictureContrast:
            case SetPictureContrast:
                return UUIDList.Characteristic.PictureContrast;
            case GetPictureSharpness:
            case SetPictureSharpness:
                return UUIDList.Characteristic.PictureSharpness;
            case GetPictureRGB:
            case SetPictureRGB:
                return UUIDList.Characteristic.PictureRGB;
            case GetPictureParams:
                return UUIDList.Characteristic.PictureParameters;
            case GetPictureParamRange:
                return UUIDList.Characteristic.PictureParameterRange;
            case SaveAsCustomParameter:
                return UUIDList.Characteristic.SaveAsCustomParameter;
            case ResetCustomParameter:
                return UUIDList.Characteristic.ResetCustomParameter;
            case GetPower:
            case SetPower:
                return UUIDList.Characteristic.Power;
            case GetRegion:
                return UUIDList.Characteristic.Region;
            case Reboot:
                return UUIDList.Characteristic.Reboot;
            case Initialize:
                return UUIDList.Characteristic.Initialize;
            case FactoryReset:
                return UUIDList.Characteristic.FactoryReset;
            case GetDemoMode:
            case SetDemoMode:
                return UUIDList.Characteristic.DemoMode;
            case GetAutoSleep:
            case SetAutoSleep:
                return UUIDList.Characteristic.AutoSleep;
            case GetBatteryLevel:
                return UUIDList.Characteristic.BatteryLevel;
        }
        // Reached for NoOeration and every unlisted value, and returning null here is what makes
        // getParentUUIDEx throw for those values.
        return null;
    }

}
