package com.example.ctrl891.model

// meter numbers of the FT-891 "RM" answer
enum class METER_TYPE(val value: Int) {
    S(1),
    COMP(3),
    ALC(4),
    PO(5),
    SWR(6),
    IDD(7),
}
