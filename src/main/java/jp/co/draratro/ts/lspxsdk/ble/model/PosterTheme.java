/*
 * Numbers poster themes in bands: small codes for built-in themes, 10001 to 10005 for web presets,
 * 20001 to 20005 for user customs and 30001 to 30100 for distributed themes. The is* methods test
 * membership by inclusive numeric ranges between boundary constants rather than by name, so adding
 * a constant outside a band's end points needs the bounds moved too. fromValue maps unlisted codes
 * inside the slideshow band to MySlideshow.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public class PosterTheme {
    public enum V10 {
        Unknown(1),
        Oobe(2),
        Day(3),
        Journey(4),
        NightDream(5),
        Window(6),
        Analog1(7),
        Analog2(8),
        Digital1(9),
        Digital2(10),
        Weather(11),
        Demo(12),
        /**
         * MySlideshow (13) through PresetPosterMax (9999) form one band in which any code counts
         * as a slideshow.
         */
        MySlideshow(13),
        MySlideshow2(14),
        /**
         * Serves as the upper bound for isMySlideshow and for the band handled in fromValue.
         */
        PresetPosterMax(9999),
        Nature(10001),
        CityArch(10002),
        Landscape(10003),
        Facebook(10004),
        Instagram(10005),
        Custom1(20001),
        Custom2(20002),
        Custom3(20003),
        Custom4(20004),
        Custom5(20005),
        /**
         * Distributed001 to Distributed100 run consecutively; isDistributed relies only on the
         * first and last codes.
         */
        Distributed001(30001),
        Distributed002(30002),
        Distributed003(30003),
        Distributed004(30004),
        Distributed005(30005),
        Distributed006(30006),
        Distributed007(30007),
        Distributed008(30008),
        Distributed009(30009),
        Distributed010(30010),
        Distributed011(30011),
        Distributed012(30012),
        Distributed013(30013),
        Distributed014(30014),
        Distributed015(30015),
        Distributed016(30016),
        Distributed017(30017),
        Distributed018(30018),
        Distributed019(30019),
        Distributed020(30020),
        Distributed021(30021),
        Distributed022(30022),
        Distributed023(30023),
        Distributed024(30024),
        Distributed025(30025),
        Distributed026(30026),
        Distributed027(30027),
        Distributed028(30028),
        Distributed029(30029),
        Distributed030(30030),
        Distributed031(30031),
        Distributed032(30032),
        Distributed033(30033),
        Distributed034(30034),
        Distributed035(30035),
        Distributed036(30036),
        Distributed037(30037),
        Distributed038(30038),
        Distributed039(30039),
        Distributed040(30040),
        Distributed041(30041),
        Distributed042(30042),
        Distributed043(30043),
        Distributed044(30044),
        Distributed045(30045),
        Distributed046(30046),
        Distributed047(30047),
        Distributed048(30048),
        Distributed049(30049),
        Distributed050(30050),
        Distributed051(30051),
        Distributed052(30052),
        Distributed053(30053),
        Distributed054(30054),
        Distributed055(30055),
        Distributed056(30056),
        Distributed057(30057),
        Distributed058(30058),
        Distributed059(30059),
        Distributed060(30060),
        Distributed061(30061),
        Distributed062(30062),
        Distributed063(30063),
        Distributed064(30064),
        Distributed065(30065),
        Distributed066(30066),
        Distributed067(30067),
        Distributed068(30068),
        Distributed069(30069),
        Distributed070(30070),
        Distributed071(30071),
        Distributed072(30072),
        Distributed073(30073),
        Distributed074(30074),
        Distributed075(30075),
        Distributed076(30076),
        Distributed077(30077),
        Distributed078(30078),
        Distributed079(30079),
        Distributed080(30080),
        Distributed081(30081),
        Distributed082(30082),
        Distributed083(30083),
        Distributed084(30084),
        Distributed085(30085),
        Distributed086(30086),
        Distributed087(30087),
        Distributed088(30088),
        Distributed089(30089),
        Distributed090(30090),
        Distributed091(30091),
        Distributed092(30092),
        Distributed093(30093),
        Distributed094(30094),
        Distributed095(30095),
        Distributed096(30096),
        Distributed097(30097),
        Distributed098(30098),
        Distributed099(30099),
        Distributed100(30100)
        ;

        private final int mValue;

        private V10(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * Matches the Java constant name, case-sensitively, not the numeric code: "Digital2" finds
         * a theme, "digital2" gives null instead of the exception valueOf would throw.
         */
        public static V10 fromString(String name) {
            for (V10 theme : V10.values()) {
                if (theme.name().equals(name)) {
                    return theme;
                }
            }
            return null;
        }

        public static V10 fromValue(int value) {
            // Exact codes are tried first, so 13, 14 and 9999 return their own constants before
            // the band rule below applies.
            for (V10 theme : V10.values()) {
                if (theme.mValue == value) {
                    return theme;
                }
            }

            // MySlideshow〜PresetPosterMaxの範囲はMySlideshowとして扱う
            if (MySlideshow.value() <= value && value <= PresetPosterMax.value()) {
                return MySlideshow;
            }
            return null;
        }

        public boolean isDistributed() {
            // Inclusive: 30001 to 30100.
            return Distributed001.value() <= mValue && mValue <= Distributed100.value();
        }
        public boolean isWebPresetPoster() {
            // Inclusive: Nature 10001 to Instagram 10005.
            return Nature.value() <= mValue && mValue <= Instagram.value();
        }
        public boolean isWebUserPoster() {
            // Inclusive: Custom1 20001 to Custom5 20005.
            return Custom1.value() <= mValue && mValue <= Custom5.value();
        }
        public boolean isMySlideshow() {
            // True for MySlideshow, MySlideshow2 and PresetPosterMax alike.
            return MySlideshow.value() <= mValue && mValue <= PresetPosterMax.value();
        }
        public boolean isAmbient() {
            // Day 3 to Window 6, so Unknown and Oobe are excluded.
            return Day.value() <= mValue && mValue <= Window.value();
        }
        public boolean isClock() {
            // Analog1 7 to Digital2 10, the two analog and two digital clocks.
            return Analog1.value() <= mValue && mValue <= Digital2.value();
        }
    }

    /**
     * Digital2 has code 10, so the default theme reports isClock true.
     */
    public static final V10 DEFAULT = V10.Digital2;
}
