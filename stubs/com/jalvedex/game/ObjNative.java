/*
 * Stand-in for a function of the game's script engine, which this project does not hold.
 */
package com.jalvedex.game;

public interface ObjNative {

	void call(Object[] args);
}
