package com.miraria.protocol;

// 该接口对应于消息中的负载部分
public interface IProtocolPayload {
	// 对于具体协议，可以通过对此接口的继承和扩展，来标示该协议的负载部分
}
