package org.evlanex.serial

interface ISerialDataCallback {
    /**
     * 返回 0
     * @param data
     * @param offset
     * @param len
     */
    fun onData(data: ByteArray?, offset: Int, len: Int): Int {
        // Overriding onData replaces this forwarding, so onSimpleData is then not called unless
        // the override calls it.
        onSimpleData(data, offset, len)
        return 0
    }

    /**
     * 可以不实现
     * @param data
     * @param offset
     * @param len
     */
    fun onSimpleData(data: ByteArray?, offset: Int, len: Int) {}

}
