package com.jalralia.debugger.example;

/**
 * The example's debuggee.
 */
public class Hello {
	public static void main(String[] args) {
		int times = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		String greeting = "hello";
		for (int i = 0; i < times; i++) {
			System.out.println(greeting + " " + i); // the example stops here, line 11
		}
	}
}
