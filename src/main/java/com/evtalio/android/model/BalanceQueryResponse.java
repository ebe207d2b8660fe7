/*
 * Maps the messages child of an XML response element onto a float balance.
 */
package com.evtalio.android.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response")
public class BalanceQueryResponse {

	@Element(name = "messages")
	public  float balance;
}
