/*
 * Declares an entry point whose main method does nothing when run.
 */
package test;

public class Test1 {
	
	public static void main(String[] args){

	}

}
