package com.prisavan.fragment

/**
 * One bank of the server's bank master, read and written by Gson. The flags balance, mini and
 * cash are "True" when that operation is NOT available at the bank and "False" when it is.
 */
class BankDetail(
    var bankName: String = "",
    var bankCode: String? = "",
    var balance: String? = "",
    var mini: String? = "",
    var cash: String? = ""
)
