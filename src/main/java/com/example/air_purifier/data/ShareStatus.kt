/*
 * Four states of a share grant, each with a display label.
 */
package com.example.air_purifier.data

/** 授权状态 */
enum class ShareStatus(val label: String) {
    PENDING("待接受"),
    ACCEPTED("已生效"),
    REJECTED("已拒绝"),
    REVOKED("已撤销")
}
