package tw.com.aten.ikvm.bean;

/**
 * Replacement of the iKVM client library's KVM state (the library can't be had); the screen
 * capture utility only creates it and hands it on.
 */
public class KVMInfoRepository {
}
