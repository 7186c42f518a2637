/*
 * Collects the dispatcher host and port, and an optional SOCKS 5 proxy, in an OK/Cancel dialog.
 * Choosing a proxy option enables or disables the proxy fields. Pressing Enter in any text field
 * confirms the dialog. Afterwards the getters parse the port, and getSocketProducer returns a
 * Socks5ProxyClient for the entered proxy or the shared direct producer.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.garritra.broker.gui.net.DirectSocketProducer;
import org.garritra.broker.gui.net.SocketProducer;
import org.garritra.broker.gui.net.Socks5ProxyClient;

/**
 * Connect Dialog 
 */
public class ConnectDialog extends OkCancelDialog implements ItemListener {

	protected TextField hostNameField = new TextField("dispatcher.example");
	protected TextField hostPortField = new TextField("45306");
	
	protected TextField socks5HostNameField = new TextField("socks-proxy.example");
	protected TextField socks5HostPortField = new TextField("1080");
	
	CheckboxGroup proxyGroup = new CheckboxGroup();
	Checkbox noProxyCheckbox = new Checkbox("No Proxy",true,proxyGroup);
	Checkbox socks5ProxyCheckbox = new Checkbox("Socks 5 Proxy",false,proxyGroup);

	/**
	 * Constructor. Creates a new dialog box
	 */
	public ConnectDialog(Frame parentFrame) {
		super(parentFrame, "Connect...");

		// create and setup sub-panels
		
		Panel hostPanel = new Panel(new GridLayout(2,2));
		hostPanel.add(new Label("Dispatcher Host: "));
		hostPanel.add(hostNameField);
		hostPanel.add(new Label("Dispatcher Port: "));
		hostPanel.add(hostPortField);
		
		
		Panel proxyPanel = new Panel(new BorderLayout());
		Panel proxyOptionPanel = new Panel(new GridLayout(2,1)); 
		proxyOptionPanel.add(noProxyCheckbox); 
		proxyOptionPanel.add(socks5ProxyCheckbox);
		
		Panel socksPanel = new Panel(new GridLayout(2,2));
		socksPanel.add(new Label("Socks 5 Proxy Host")); 
		socksPanel.add(socks5HostNameField);
		socksPanel.add(new Label("Socks 5 Proxy Port")); 
		socksPanel.add(socks5HostPortField);

		// The proxy fields start disabled because the proxy checkbox starts unchecked;
		// itemStateChanged keeps them in step afterwards.
		socks5HostNameField.setEnabled(socks5ProxyCheckbox.getState());
		socks5HostPortField.setEnabled(socks5ProxyCheckbox.getState());

		proxyPanel.add(BorderLayout.NORTH,proxyOptionPanel);
		proxyPanel.add(BorderLayout.SOUTH,socksPanel);

		// build the dialog
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(BorderLayout.NORTH,hostPanel);
		contentPanel.add(BorderLayout.SOUTH,proxyPanel);
		
		// add the listeners
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		noProxyCheckbox.addItemListener(this);
		socks5ProxyCheckbox.addItemListener(this);
		// Enter in a TextField fires an ActionEvent, which actionPerformed treats as confirmation.
		hostNameField.addActionListener(this);
		hostPortField.addActionListener(this);
		socks5HostNameField.addActionListener(this);
		socks5HostPortField.addActionListener(this);
		

		pack();
	}

	/**
	 * ItemListener method
	 */ 
	public void itemStateChanged(ItemEvent ie) {

		Object src = ie.getSource();
		
		// The branch depends only on which box is the source; selecting "No Proxy" disables the
		// proxy fields and selecting SOCKS 5 enables them.
		if (src == noProxyCheckbox) {
			socks5HostNameField.setEnabled(false);
			socks5HostPortField.setEnabled(false);
		}
		else if (src ==socks5ProxyCheckbox) {
			socks5HostNameField.setEnabled(true);
			socks5HostPortField.setEnabled(true);
		}
	}
	
	public void actionPerformed(ActionEvent ae) {
	
		Object src = ae.getSource();
		
		// Any text field source clears cancelled and hides the dialog directly, without going
		// through the superclass handler.
		if (src instanceof TextField)
		{
			cancelled=false;
			setVisible(false);
		}
		else super.actionPerformed(ae);
	}
	
	public int getDispatcherPort() {
		try
		{
			// The text is trimmed before parsing, so " 45306 " gives 45306; empty or non-numeric
			// text returns -1.
			return Integer.parseInt(hostPortField.getText().trim());
		}
		catch (Exception ex) {return -1;}
	}
	
	public String getDispatcherHost() {
		
		// Unlike the port, the host is returned untrimmed.
		return hostNameField.getText();
	}
	
	public SocketProducer getSocketProducer() {
		
		if (socks5ProxyCheckbox.getState())
		{
			// The proxy port is parsed without trim or catch, so "1080 " or any non-numeric text
			// throws NumberFormatException out of this method.
			return new Socks5ProxyClient(socks5HostNameField.getText(), Integer.parseInt(socks5HostPortField.getText()));
		}
		else return DirectSocketProducer.defaultSocketProducer;
	}
}
