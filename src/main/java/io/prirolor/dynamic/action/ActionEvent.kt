/*
 * Lists every tracked user action together with the event name sent to Firebase Analytics for it.
 * Action.logEvent reads only title, so the constant names stay inside the app while the title
 * strings are what appears in the analytics data. The constants are grouped by screen, and each
 * title carries its group's letter prefix from the section comments.
 */
package io.prirolor.dynamic.action

/**
 * Changing a title changes the event name recorded from then on, so data under the old and new
 * names is reported as separate events. Renaming a constant has no such effect.
 */
enum class ActionEvent(val title: String) {
    // Common A
    AppOpen("A_AppOpen"),
    MediaOpen("A_FilesOpened"),
    MediaSave("A_FilesSaved"),
    MediaClose("A_FilesClosedScenes"),
    MediaSaveParam("A_Saving_HighLevel"),
    SceneSave("A_SD_Changes"),

    // Intro B
    IntroCorrection("B_Onboarding_1"),
    IntroBeautify("B_Onboarding_2"),
    IntroFilter("B_Onboarding_3"),
    IntroSharpening("B_Onboarding_4"),
    IntroInfo("B_Onboarding_5"),
    IntroPermission("B_Permissions"),

    // Home B
    HomeFolder("B_PickerChangeAlbum"),
    HomeBatchStart("B_PickerBatchStart"),
    HomeBatchCancel("B_PickerBatchCancel"),
    HomeBatchSelect("B_PickerBatchSelectAll"),
    HomeBatchDeselect("B_PickerBatchDeselectAll"),
    /**
     * The constant name and the title differ here: the logged name says Add, not Next.
     */
    HomeBatchNext("B_PickerBatchAdd"),
    HomeMenuOpen("B_MenuOpen"),
    HomeMenuSubscribe("B_MenuSubscribe"),
    HomeMenuHelp("B_MenuHelp"),
    HomeMenuNewsletter("B_MenuNewsletter"),
    HomeMenuWebsite("B_MenuWebsite"),
    /**
     * The plain and Reached variants of the upgrade popup dismissal are logged as distinct events.
     */
    UpgradeDismiss("B_PickerLeaveUpgradePopup"),
    UpgradeReachedDismiss("B_PickerLeaveUpgradePopupReached"),

    // Editor A
    ProStart("A_TrialStart"),
    ProClose("A_TrialClose"),

    // Editor B
    PreviewBeforeAfter("B_EditingBeforeAfterTap"),
    PreviewZoom("B_EditingZoom"),
    PreviewUpgradeDismiss("B_EditingLeaveUpgradePopupReached"),

    TabAuto("B_TabAuto"),
    TabTools("B_TabTools"),
    TabBeautify("B_TabBeautify"),
    TabLooks("B_TabLooks"),
    TabFinish("B_TabFinishing"),

    // Editor Slider C
    AutoUber("C_AutoUberStrength"),
    AutoScenes("C_AutoOpenScenesDialog"),
    AutoSceneChange("C_AutoChangeScene"),
    AutoApply("C_AutoTap"),

    ToolsAi("C_ToolsAI"),
    ToolsTone("C_ToolsTone"),
    ToolsColor("C_ToolsColor"),
    ToolsDetails("C_ToolsDetails"),

    BeautifyEyes("C_BeautifyEyes"),
    BeautifySkin("C_BeautifySkin"),
    BeautifyFace("C_BeautifyFace"),

    BeautifyPresetChange("C_BeautifyChangePreset"),
    BeautifySettings("C_BeautifyPresetSettings"),
    BeautifySettingsApplied("C_BeautifyChangedSettings"),

    LooksPresetChange("C_LooksSelectPreset"),

    // Camera B
    CameraOpen("B_CameraOpen"),
    CameraFocus("B_CameraFocus"),
    CameraFacing("B_CameraFacing"),
    CameraMode("B_CameraMode"),
    CameraCapture("B_CameraCaptureFile"),
    CameraOpenGallery("B_CameraOpenGallery"),

    // Export B
    ExportCheck("B_ExportCheckPhoto"),
    ExportUncheck("B_ExportUncheckPhoto"),
    ExportUnlock("B_TapOnLockedPhoto"),

    ExportUpgrade("B_ExportUpgrade"),
    ExportUpgradeDismiss("B_ExportLeaveUpgradePopup"),
    ExportUpgradeDismissReached("B_ExportLeaveUpgradePopupReached"),

    ExportSave("B_ExportSave"),
    ExportCancel("B_ExportCancel"),
    ExportDeselect("B_ExportDeselectAll"),
    ExportSelect("B_ExportSelectAll"),
    // Special C
    VideoCancel("C_VideoSavingCancel"),

    // Saving C
    SaveSliders("C_Saving_Sliders"),
    SaveDetails("C_Saving_Details_Sliders"),
    SaveBeautify("C_Saving_Beautify_Sliders"),
    SaveFace("C_Saving_Beautify_Face_Sliders"),
}
