import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts the bytes written to openOutput to the high-score server in a thread of its own, so the
 * frame loop never waits. state is 1 while the request runs, 2 once response holds the reply and
 * 3 when the request failed.
 */
public class HighscoreConnection implements Runnable
{
	public volatile int state;
	public byte[] response;
	
	private ByteArrayOutputStream output;
	private String url;
	
	public OutputStream openOutput()
	{
		output = new ByteArrayOutputStream();
		return output;
	}
	
	public void send(String url)
	{
		this.url = url;
		state = 1;
		new Thread(this).start();
	}
	
	public void run()
	{
		HttpConnection connection = null;
		try
		{
			byte[] request = output.toByteArray();
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Length", "" + request.length);
			OutputStream os = connection.openOutputStream();
			os.write(request);
			os.close();
			
			InputStream is = connection.openInputStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int length;
			while ((length = is.read(buffer)) > 0)
				bo.write(buffer, 0, length);
			is.close();
			
			response = bo.toByteArray();
			state = 2;
		}
		catch (Exception e)
		{
			state = 3;
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
