/*
 * Declares no methods, so any class can implement it as a protocol instance.
 */
package com.miraria.protocol;

public interface IProtocolInstance {	
	// 由各协议具体实现的接口，作为重要的信息维护接口
}
