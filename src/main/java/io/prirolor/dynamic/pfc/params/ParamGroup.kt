/*
 * Lists the groups that parameters and looks presets are sorted into, each with a display string
 * resource and an isFree flag that defaults to false. Only None, BnWFilm and ColorFilmStocks pass
 * true. Param uses AI through Face plus Looks and Finishing, while LooksPreset uses None through
 * ColorGrades.
 */
package io.prirolor.dynamic.pfc.params

import androidx.annotation.StringRes
import io.prirolor.dynamic.R

enum class ParamGroup(@StringRes val nameRes: Int,
                      val isFree: Boolean = false) {

    AI(R.string.param_group_ai),
    Tone(R.string.param_group_tone),
    Color(R.string.param_group_color),
    Details(R.string.param_group_details),
    Eye(R.string.param_group_eye),
    Skin(R.string.param_group_skin),
    Face(R.string.param_group_face),

    None(R.string.empty_string, true),
    BnWFilm(R.string.param_group_bw_film_stocks, true),
    ColorFilmStocks(R.string.param_group_color_film_stocks, true),
    Vintage(R.string.param_group_vintage),
    Light(R.string.param_group_light),
    Retro(R.string.param_group_retro),
    StylizedColor(R.string.param_group_stylized_color),
    ColorGrades(R.string.param_group_color_grades),
    Looks(R.string.tune_looks),
    Finishing(R.string.tune_finishing),
}
