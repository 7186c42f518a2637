/*
 * Three threads share one counting semaphore held in a separate TestLocking instance. Each thread
 * acquires it with P, busy-loops, then releases it with V. The count starts at 1, so one thread is
 * inside at a time while the others wait until a release notifies one of them.
 */
package org.garritra.broker.test;

public class TestLocking implements Runnable{
    private TestLocking waitobj;
    private String name;
    /**
     * Holds the permits remaining; a negative value is the number of threads waiting.
     */
    private int semaphore=1;
    
    public TestLocking(){}
    public TestLocking(TestLocking o,String myname){
        waitobj=o;
        name=myname;
    }
    public void run() {
        try{
            System.out.println("This is thread "+name);
            
            // Every thread locks the shared waitobj rather than itself, so all three use the same
            // monitor.
            waitobj.P();
            System.out.println("Thread "+name+" enters");
            for(int i=1;i<10000000;i++){
                for(int j=1;j<100;j++){
                    
                }
            }
            System.out.println("Thread "+name+" leaves");
            waitobj.V();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public synchronized void P(){
        // The count drops before the check. Thread A takes it to 0 and enters, B takes it to -1
        // and waits, and C takes it to -2 and waits.
        semaphore--;
        //wait()会释放该object的lock
        if (semaphore<0)
            try{wait();}
            catch (InterruptedException ie){}
    }
    public synchronized void V(){
        semaphore++;      
        // A count still at or below zero after the increment means a thread is waiting, so one is
        // woken. For example, A's release turns -2 into -1 and wakes B or C.
        if (semaphore<=0){
            notify();       
        }
    }
    /**
	 * Starts here 
	 */
	public static void main(String[] args) {
	    TestLocking waitobject=new TestLocking();
	    TestLocking ta=new TestLocking(waitobject,"A");
	    TestLocking tb=new TestLocking(waitobject,"B");
	    TestLocking tc=new TestLocking(waitobject,"C");
	    
	    
	    new Thread(ta).start();
	    new Thread(tb).start();
	    new Thread(tc).start();
	}
}
