/*
 * Encodes an IntValue as (v-300)/10 padded to two digits, so 500 gives "20"; other commands give
 * an empty string.
 */
package com.example.ctrl891.model

internal object CwKeyPitchSendHandler: (CatCommand)-> String {
    /**
     * 計算方法メモ
     * ・送信用 = ((入力値 - 300) / 10).toString().padStart(2, '0')
     */
    override fun invoke(cat: CatCommand): String = (cat as? IntValue)
        ?.let { ((it.value - 300) / 10).toString().padStart(2, '0') }
        ?: ""
}
