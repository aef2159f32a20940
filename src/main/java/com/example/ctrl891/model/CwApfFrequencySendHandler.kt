/*
 * Encodes an IntValue as (v+250)/10 padded to four digits, so 50 gives "0030"; other commands give
 * an empty string.
 */
package com.example.ctrl891.model

internal object CwApfFrequencySendHandler: (CatCommand)-> String {
    /**
     * 計算方法メモ
     * ・送信用 = ((入力値 + 250) / 10).toString().padStart(4, '0')
     */
    override fun invoke(cat: CatCommand): String = (cat as? IntValue)
        ?.let { ((it.value + 250) / 10).toString().padStart(4, '0') }
        ?: ""
}
