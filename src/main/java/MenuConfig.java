/**
 * The settings of /sys/m.ps, filled by GameData.loadGameConfig: the logos, the cover's about text,
 * "more games" and exit links, and the SMS service numbers.
 */
public final class MenuConfig {

    public static String[] logos;
    public static short[] logoTimes;
    public static String aboutUs;
    public static String addMenu, addMenuLink;
    public static String exitInfo, exitLink, linkImg;
    public static byte openExitLink;
    public static String[] smsCommands;
    public static String smsPhoneNum, smsMsg;
    public static byte goldBuyMode;
}
