/*
 * Background thread that asks the current registrar for its configuration and logs any throwable.
 */
package motorola.motoid;

class RegistrationThread extends Thread
{
	private final MotoID midlet;
	
	public RegistrationThread (MotoID midlet)
	{
		this.midlet = midlet;
	}

	public void run()
	{
		try
		{
			MotoID.currentRegistrar().requestConfig();
		}
		catch (Throwable t)
		{
			midlet.log (this, "failed in reg action", t);
		}
	}
}
