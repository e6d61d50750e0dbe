/*
 * Holds one int in an NmssSvInt, set by the constructor and read through getValue2.
 */
package com.zalvovan.sknightsmmo.sdk;

import nmss.app.NmssSvInt;

class QuestGameInfo {
	NmssSvInt Value2 = new NmssSvInt();

	public QuestGameInfo(int val) {
		Value2.set(val);
	}
	public int getValue2() {
		return Value2.get();
	}
}
