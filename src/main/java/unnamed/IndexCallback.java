/*
 * Callback that receives a single int index.
 */
package unnamed;

public interface IndexCallback {

	public void accept(int index);

}
