package util

object StringValidator {
    /** True for null and "". */
    fun isEmpty(value: String?) = value.isNullOrEmpty()
}
