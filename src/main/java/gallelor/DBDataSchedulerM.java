/*
 * Declares an empty public class with no fields or methods of its own.
 */
package gallelor;

public class DBDataSchedulerM {
}
