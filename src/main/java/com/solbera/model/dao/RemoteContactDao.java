/*
 * Declares no methods, so implementing it adds no behaviour or contract.
 */
package com.solbera.model.dao;

public interface RemoteContactDao {	
	
}
