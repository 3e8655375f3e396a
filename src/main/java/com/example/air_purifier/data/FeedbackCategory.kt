/*
 * Lists the feedback categories, each with an inline label and a matching string resource from
 * labelRes.
 */
package com.example.air_purifier.data

/** 意见反馈分类。 */
enum class FeedbackCategory(val label: String) {
    PROVISION("配网问题"),
    DEVICE("设备控制"),
    ACCOUNT("账户与共享"),
    SUGGESTION("功能建议"),
    OTHER("其他"),
    ;

    /**
     * The when covers every constant, so a new category will not compile until it has a resource
     * here.
     */
    fun labelRes(): Int = when (this) {
        PROVISION -> com.example.air_purifier.R.string.fb_provision
        DEVICE -> com.example.air_purifier.R.string.fb_device
        ACCOUNT -> com.example.air_purifier.R.string.fb_account
        SUGGESTION -> com.example.air_purifier.R.string.fb_suggestion
        OTHER -> com.example.air_purifier.R.string.fb_other
    }
}
