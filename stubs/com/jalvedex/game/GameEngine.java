/*
 * Stand-in for the game's script engine, which this project does not hold. It calls script
 * functions on the calling thread and keeps the objects that touchobj marks.
 */
package com.jalvedex.game;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GameEngine {

	public final Set<Object> touched = Collections.synchronizedSet(new HashSet<Object>());

	public void callfunc(ObjNative func, Object[] args) {
		func.call(args);
	}

	public void touchobj(Object o) {
		touched.add(o);
	}
}
