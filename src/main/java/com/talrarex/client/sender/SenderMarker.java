/*
 * An interface with no members, so implementing it adds no methods.
 */
package com.talrarex.client.sender;

public interface SenderMarker {
}
