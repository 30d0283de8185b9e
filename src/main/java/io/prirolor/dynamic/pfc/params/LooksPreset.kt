/*
 * Catalogs the looks presets, each with a display string resource, the ParamGroup it is listed
 * under and a 32-character hex guid. Apart from None, the constants come in seven runs of eight,
 * one run per group, so filtering entries by group yields those runs in declaration order. Whether
 * a look is free is not stored here; the only such flag sits on its group, where None, BnWFilm and
 * ColorFilmStocks are the groups marked free.
 */
package io.prirolor.dynamic.pfc.params

import androidx.annotation.StringRes
import io.prirolor.dynamic.R

/**
 * guid is kept as a plain string, and the enum does no parsing or validation of it, so a change to
 * its length or case passes unchecked.
 */
enum class LooksPreset(@StringRes val nameRes: Int,
                       val group: ParamGroup,
                       val guid: String) {
    /**
     * None is the only constant in ParamGroup.None, and it reuses the generic R.string.none label
     * also used by BeautifyPreset.None.
     */
    None(R.string.none, ParamGroup.None, "00000000000000000000000000000000"),

    // Bw Film Stocks
    ClassicBnW(R.string.preset_looks_classic_bw, ParamGroup.BnWFilm, "ef7a2adac744fc79cb8d7fe15f8c3d8b"),
    /**
     * The BnWFilm run has eight looks counting ClassicBnW above. BnWFilm is marked free in
     * ParamGroup, unlike the Vintage, Light, Retro, StylizedColor and ColorGrades groups below.
     */
    CrispBnW(R.string.preset_looks_crisp_bw, ParamGroup.BnWFilm, "4279fcb76a4bb64d99a215f0147d6d22"),
    DramaticBnW(R.string.preset_looks_dramatic_bw, ParamGroup.BnWFilm, "7caf3bc9aa1aa45c120edcb688f66605"),
    FilmicBnW(R.string.preset_looks_filmic_bw, ParamGroup.BnWFilm, "1b0191533b1a2b37c6ff92e2d333cb02"),
    RichBnW(R.string.preset_looks_rich_bw, ParamGroup.BnWFilm, "f439ecbb47612bc70f47867aceb516cc"),
    WarmBnW(R.string.preset_looks_warm_bw, ParamGroup.BnWFilm, "cb78fcf466291289fb8fc4f40a7285e8"),
    Sepiatone(R.string.preset_looks_sepiatone, ParamGroup.BnWFilm, "b98a8bbe3b4046285c06a0f16b2096c5"),
    Tritone(R.string.preset_looks_tritone, ParamGroup.BnWFilm, "dc850bf1bdd8612cd5cceaa2da2253b8"),

    // Color Film Stocks
    ClassicFilm(R.string.preset_looks_classic_film, ParamGroup.ColorFilmStocks, "256d0195cfd966f9759ecb910de5686f"),
    /**
     * The ColorFilmStocks run also has eight looks, counting ClassicFilm above. ColorFilmStocks is
     * the only other free group besides BnWFilm and None.
     */
    LightFilm(R.string.preset_looks_light_film, ParamGroup.ColorFilmStocks, "e518fceace7bdda82d17ac31e219fa65"),
    WarmFilm(R.string.preset_looks_warm_film, ParamGroup.ColorFilmStocks, "92402021f7eeaee024cdacba41cfd8af"),
    PopFilm(R.string.preset_looks_pop_film, ParamGroup.ColorFilmStocks, "ba3037dcf3054d9a6fae529e1d669bf7"),
    CrushedFilm(R.string.preset_looks_crushed_film, ParamGroup.ColorFilmStocks, "a08d70ff6aa4ebe7c80233c4ab53e9d6"),
    TealFilm(R.string.preset_looks_teal_film, ParamGroup.ColorFilmStocks, "473312e5350fca86136a69f2dc8dbf06"),
    BleachedFilm(R.string.preset_looks_bleached_film, ParamGroup.ColorFilmStocks, "efe19d287b82195e0db55cac19bd4317"),
    DeepFilm(R.string.preset_looks_deep_film, ParamGroup.ColorFilmStocks, "aab43b8c047709dda8ca572e38369042"),

    // Vintage
    V1960(R.string.preset_looks_1960, ParamGroup.Vintage, "27c9de40f5476467915d56c5b3121530"),
    /**
     * Vintage holds eight looks, and its group keeps the default isFree of false, so it is among
     * the groups not marked free.
     */
    V1965(R.string.preset_looks_1965, ParamGroup.Vintage, "b28aef0529b1a8beaf59dcb53645f175"),
    V1970(R.string.preset_looks_1970, ParamGroup.Vintage, "425fdbb9bc4a00d415df8eb7da89bc21"),
    V1975(R.string.preset_looks_1975, ParamGroup.Vintage, "5d2419811b00abd02dd32702a72cf8b4"),
    V1980(R.string.preset_looks_1980, ParamGroup.Vintage, "5bebe0a5dbc495f032ed942736ce1b13"),
    V1985(R.string.preset_looks_1985, ParamGroup.Vintage, "9f319f6ca3d8534f30d87d0067637191"),
    V1990(R.string.preset_looks_1990, ParamGroup.Vintage, "4697acf02beb4649a2b28f79b532a549"),
    V1995(R.string.preset_looks_1995, ParamGroup.Vintage, "1e610fcd11b4de5e717634a1a3513f3f"),

    // Color Grades
    ColorPunchCold(R.string.preset_looks_color_punch_cold, ParamGroup.ColorGrades, "4b69fe6aec3379ed5ba2ee62f78a184a"),
    /**
     * ColorGrades is declared here, before Light, whereas ParamGroup declares ColorGrades last
     * among the look groups. Sorting looks by group ordinal would move this run after
     * StylizedColor.
     */
    ColorPunchHot(R.string.preset_looks_color_punch_hot, ParamGroup.ColorGrades, "5d7fb81f0f31ffffd9c0524bc2f221a3"),
    Amber(R.string.preset_looks_amber, ParamGroup.ColorGrades, "8c9dac9cc2a8fc8851c7beca75e83192"),
    IceBlue(R.string.preset_looks_ice_blue, ParamGroup.ColorGrades, "455f2d9eaa6c761d11f93377a6b2ab1b"),
    Indigo(R.string.preset_looks_indigo, ParamGroup.ColorGrades, "76e65cb2bc19a6b7814ddc1a06bb1583"),
    GoldenSmoke(R.string.preset_looks_golden_smoke, ParamGroup.ColorGrades, "3a1acddf65edd44df6254e9064b55e9f"),
    RedTrace(R.string.preset_looks_red_trace, ParamGroup.ColorGrades, "f6d811bed813457efae7c337ee5fe867"),
    GreenCast(R.string.preset_looks_green_cast, ParamGroup.ColorGrades, "1cc2686c689652bb5ee1cc4dd1f13229"),

    // Light
    Candlelight(R.string.preset_looks_candlelight, ParamGroup.Light, "741ff7e99c2576c17d69f23e1a01f79a"),
    /**
     * Light holds eight looks. The enum's ordinals follow these declarations, so inserting a
     * constant mid-run shifts every later ordinal.
     */
    EarlyBlue(R.string.preset_looks_early_blue, ParamGroup.Light, "72c936568baf993e324caa7d05534191"),
    GoldenDream(R.string.preset_looks_golden_dream, ParamGroup.Light, "22e43709c147f64e698252b292035d03"),
    HardEdge(R.string.preset_looks_hard_edge, ParamGroup.Light, "336757a82f3074b62ab49110c0422738"),
    Moonlight(R.string.preset_looks_moonlight, ParamGroup.Light, "7de3d6d8dddda74b71103676def71d73"),
    NightShift(R.string.preset_looks_night_shift, ParamGroup.Light, "3561a7b4196082f21a09d5ef18296100"),
    Sunset(R.string.preset_looks_sunset, ParamGroup.Light, "61d50e203fb5d1bd00ccfc54bada190b"),
    WarmMidtones(R.string.preset_looks_warm_midtones, ParamGroup.Light, "244356bbecb36752aa14e8301cb1245a"),

    // Retro
    BleachBypass(R.string.preset_looks_bleach_bypass, ParamGroup.Retro, "da79e277874256b392de3ea95ff6e090"),
    /**
     * Retro holds eight looks. Like every look group apart from the film stocks and None, Retro
     * takes ParamGroup's default isFree of false.
     */
    BleachedDarken(R.string.preset_looks_bleached_darken, ParamGroup.Retro, "1e3bc21f21c4bc3a9d919df93961e54a"),
    Desolate(R.string.preset_looks_desolate, ParamGroup.Retro, "0fac431155faf39b58ace6af06478296"),
    Drained(R.string.preset_looks_drained, ParamGroup.Retro, "29bb1a9995e8c37d5fb713b19bf5d9b6"),
    Gristle(R.string.preset_looks_gristle, ParamGroup.Retro, "dd66326a5dfb3af2d5a3c5b37b859433"),
    LowContrast(R.string.preset_looks_low_contrast, ParamGroup.Retro, "614727e77f31eb80136d42599ca40038"),
    Powder(R.string.preset_looks_powder, ParamGroup.Retro, "7957df9fb5a981041ece6f07f21e4fdd"),
    Wooden(R.string.preset_looks_wooden, ParamGroup.Retro, "d05256cd5352ddf9b970a29671fe0232"),

    // Stylized Color
    BrightBlueDay(R.string.preset_looks_bright_blue_day, ParamGroup.StylizedColor, "8be003b966522ecaeef8e66f39a9a902"),
    /**
     * StylizedColor is the last run, and RedSunset ends the enum, so a look appended after it gets
     * the highest ordinal.
     */
    BurntAndAged(R.string.preset_looks_burnt_and_aged, ParamGroup.StylizedColor, "fd48a52199978b4a64b8b2fc378e1fdd"),
    ColdSteel(R.string.preset_looks_cold_steel, ParamGroup.StylizedColor, "d29e207a5cba5e6d48a8699ea3d3ae40"),
    CoolMidtones(R.string.preset_looks_cool_midtones, ParamGroup.StylizedColor, "901ef9013d33ed32a27491123421594e"),
    DarkAndMoody(R.string.preset_looks_dark_and_moody, ParamGroup.StylizedColor, "b37a420c769b1009365917cf9ac57fbf"),
    DeepMidnight(R.string.preset_looks_deep_midnight, ParamGroup.StylizedColor, "770b240e211e9a41fe7a1ef1334301f7"),
    PinkShadows(R.string.preset_looks_pink_shadows, ParamGroup.StylizedColor, "1e375cc838cabf6c6e0dd4da4d152047"),
    RedSunset(R.string.preset_looks_red_sunset, ParamGroup.StylizedColor, "5246ab7adcb5c3b65502cd3ceb8fa3c5")
}
