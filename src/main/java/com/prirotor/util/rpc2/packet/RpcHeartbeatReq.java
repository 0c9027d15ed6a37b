/*
 * Declares an empty class with no fields or methods.
 */
package com.prirotor.util.rpc2.packet;

public class RpcHeartbeatReq {
}
