package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Constants;

class HKEServer {

    // The native library is not to be had: NativeApiConnection (stubs/) stands in for it.
    private String getIpNative() { return NativeApiConnection.getDebugIp(); }

    private int getPortNative() { return NativeApiConnection.getDebugPort(); }

    private int setAddressNative(String ip, int port) { return NativeApiConnection.setDebugAddress(ip, port); }

    /**
     * 获取debug服务器的ip地址
     *
     * @return 测试环境 ip<br>
     */
    String getIp() {
        return getIpNative();
    }

    /**
     * 设置debug服务器地址
     *
     * @param ip   服务 ip
     * @param port 服务 port
     * @throws HKEException 设置参数不合法
     */
    void setAddress(String ip, int port) throws HKEException {
        // A native status of 0 means success. Any other value becomes both the exception's error
        // code and the key for its message.
        int result = setAddressNative(ip, port);
        if (result != 0) {
            String message = Constants.getErrorMessage(result);
            throw new HKEException(result, message);
        }
    }

    /**
     * 获取debug服务器的端口
     *
     * @return 测试环境 port<br>
     */
    int getPort() {
        return getPortNative();
    }
}
