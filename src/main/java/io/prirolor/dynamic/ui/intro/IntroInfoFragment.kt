/*
 * Second intro step. It fills four text views from HTML string resources and marks step 1 on the
 * indicator. When next is pressed, it tells the injected AppSettings that onboarding was shown and
 * then navigates through action_next.
 */
package io.prirolor.dynamic.ui.intro

import android.view.LayoutInflater
import android.view.ViewGroup

import dagger.hilt.android.AndroidEntryPoint

import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.FragmentIntroInfoBinding
import io.prirolor.dynamic.ktx.fromHtml
import io.prirolor.dynamic.ktx.navigate
import io.prirolor.dynamic.model.AppSettings

import javax.inject.Inject

/**
 * Names BaseFragment as the superclass of the generated Hilt_IntroInfoFragment, which this class
 * extends for field injection.
 */
@AndroidEntryPoint(BaseFragment::class)
class IntroInfoFragment : Hilt_IntroInfoFragment<FragmentIntroInfoBinding>() {

    @Inject
    lateinit var appSettings: AppSettings

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): FragmentIntroInfoBinding {
        return FragmentIntroInfoBinding.inflate(inflater, container, false)
    }

    override fun setupViews() {
        binding.infoMessage.fromHtml(R.string.intro_info_message)
        binding.infoMainMsg.fromHtml(R.string.intro_info_main)
        binding.infoLearnMsg.fromHtml(R.string.intro_info_learn)
        binding.infoJoinMsg.fromHtml(R.string.intro_info_join)

        binding.stepLevel.select(1)

        binding.btnNext.setOnClickListener {
            // Recorded on the click rather than on display, so leaving this screen without
            // pressing next leaves onboarding unmarked.
            appSettings.onOnBoardingShown()
            val directions = IntroInfoFragmentDirections.actionNext()
            navigate(directions)
        }
    }
}
