/*
 * Lists fourteen result codes as enum constants, in ascending numeric order.
 */
package com.lanretix.market.xml;

public enum CocoaResult {
	HNY01000,
	HNY10239,
	HNY14003,
	HNY14004,
	HNY14005,
	HNY14006,
	HNY14007,
	HNY14009,
	HNY30032,
	HNY30033,
	HNY31011,
	HNY31012,
	HNY31035,
	HNY31058
}
