// Example input file that the test drivers stage with each job (as testjava<jobID>): the
// calculation of calc, in Java. Copy it to /home/testuser/testbroker/Test.java.
public class Test {
	public static void main(String[] a) {
		long x = Long.parseLong(a[0]);
		System.out.println(a[0] + " " + a[1] + " " + x * x);
	}
}
