package com.miraria.protocol;

// 该接口对应于接收到的消息
public interface IProtocolMsg {				//处理消息主要都是这个接口
}
