/*
 * Declares no methods, so implementing it adds no behaviour to a class.
 */
package com.talrarex.client.broadcast;

public interface ReceiverToken {
}
