package org.garritra.broker.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.garritra.broker.gui.Application;
import org.garritra.broker.gui.Job;
import org.garritra.broker.gui.Server;
import org.garritra.broker.gui.ServerList;
import org.garritra.broker.gui.main.DoubleBufferedPanel;

/**
 * Non-modal dialog that plots job counts per status over time, either for one selected server or
 * for the total across all servers.
 */
public class GraphDialog extends OkDialog implements ItemListener {

	/**
	 * Scratch y coordinates reused by GraphPanel while drawing, indexed by status: 0 failed, 1
	 * executing, 2 done, 3 ready.
	 */
	private int[] prevY = new int[GraphDialog.GraphPanel.NO_OF_VALUES_SHOWN];
	private int[] currY = new int[GraphDialog.GraphPanel.NO_OF_VALUES_SHOWN];

	/**
	 * Refilled from the checkboxes on every redraw, in the same index order as prevY.
	 */
	private boolean[] showValues = new boolean[GraphDialog.GraphPanel.NO_OF_VALUES_SHOWN];

	Panel northPanel = new Panel(new GridLayout(2, 1));

	Choice serverChoice = new Choice();

	Checkbox showFailedJobs = new Checkbox("Show Failed Jobs", true);

	Checkbox showReadyJobs = new Checkbox("Show Ready Jobs", true);

	Checkbox showExecutingJobs = new Checkbox("Show Exec Jobs", true);

	Checkbox showDoneJobs = new Checkbox("Show Done Jobs", true);

	protected GraphPanel graphPanel = new GraphPanel(this);

	protected Button resetButton = new Button("Reset");

	public GraphDialog(Frame frame) {
		super(frame, Application.getAppTitle());
		setModal(false);

		// Every control reports to itemStateChanged, so any change of server or checkbox leads to
		// a redraw.
		serverChoice.addItemListener(this);
		showFailedJobs.addItemListener(this);
		showReadyJobs.addItemListener(this);
		showExecutingJobs.addItemListener(this);
		showDoneJobs.addItemListener(this);

		Panel choicePanel = new Panel(new BorderLayout());
		choicePanel.add("West", new Label("Select Jobs From:"));
		choicePanel.add("Center", serverChoice);

		Panel jobTypePanel = new Panel(new GridLayout(1, 4));
		jobTypePanel.add(showFailedJobs);
		jobTypePanel.add(showReadyJobs);
		jobTypePanel.add(showExecutingJobs);
		jobTypePanel.add(showDoneJobs);

		northPanel.add(choicePanel);
		northPanel.add(jobTypePanel);

		add("North", northPanel);

		contentPanel.setLayout(new BorderLayout());
		contentPanel.add("Center", graphPanel);
		pack();
	}

	public void itemStateChanged(ItemEvent ie) {

		Object src = ie.getSource();

		if (src == this.serverChoice) {

			// The choice lists servers in column order and then the total entry, so the selected
			// index is also the sample column. An empty choice gives -1, which suppresses the
			// plot.
			this.graphPanel.setServerShowing(serverChoice.getSelectedIndex());

		} else if (src instanceof Checkbox) {
			// Checkbox state is only read while drawing, so a repaint is all a toggle needs.
			this.graphPanel.repaint();
		}
	}

	public void actionPerformed(ActionEvent ae) {
		super.actionPerformed(ae);
	}

	public void setServers(ServerList serverList) {
		this.graphPanel.setServers(serverList);
	}

	// the panel on which the graphs are drawn
	public static class GraphPanel extends DoubleBufferedPanel {
		public static final int NO_OF_VALUES_SHOWN = 4;

		protected int showingServer;
		protected int sampleCapacity;
		/**
		 * Ring buffer of sampleCapacity rows. Each row holds one DataSample per server, plus the
		 * total column at index nServers. Live rows run from startingIndex for nSamples rows,
		 * wrapping modulo sampleCapacity.
		 */
		protected DataSample[][] samples;
		/**
		 * Per-column maximum of each status over the live rows; this sets the y scale.
		 */
		protected DataSample[] maxValues;
		protected int nSamples;
		protected int serversPerSample;
		protected int startingIndex;
		protected Rectangle graphBounds;
		protected Dimension prefSize;
		protected boolean firstTime;
		
		final GraphDialog graphDialog;

		public GraphPanel(GraphDialog dialog) {
			this.graphDialog = dialog;
			showingServer = 0;
			sampleCapacity = 100;
			// Columns are widened in setServers once the server count is known.
			samples = new DataSample[sampleCapacity][NO_OF_VALUES_SHOWN + 1]; /* +1 for the sum according to all the servers */
			maxValues = new DataSample[NO_OF_VALUES_SHOWN + 1]; /* +1 for the sum according to all the servers */
			serversPerSample = 1;
			startingIndex = 0;
			graphBounds = new Rectangle();
			prefSize = new Dimension(30, 30);
			firstTime = true;
			resetData();
		}

		/**
		 * Empties the history without shrinking the arrays: existing samples are zeroed and
		 * reused, and missing ones are created.
		 */
		public void resetData() {
			nSamples = 0;
			startingIndex = 0;
			for (int j = 0; j < samples[0].length; j++) {
				for (int i = 0; i < sampleCapacity; i++) {
					if (samples[i][j] == null) {
						// DataSample is an inner class, so creating one needs the enclosing dialog
						// instance.
						samples[i][j] = graphDialog.new DataSample();
					}
					samples[i][j].reset();
				}
				maxValues[j] = graphDialog.new DataSample();
			}
		}

		public void updateBuffer(Graphics g, Dimension d, boolean paint) {

			// if the graphics is not drawable then just return...
			if (g == null)
				return;
			FontMetrics fm = g.getFontMetrics();
			// if font metrics could not be got then can't draw these anyways
			if (fm == null)
				return;

			int maxAscent = fm.getMaxAscent();
			int halfAscent = fm.getAscent() / 2;
			int bottomInset = 20 + maxAscent;
			// Leaves room for y-axis labels up to six digits wide.
			int leftInset = 10 + fm.stringWidth("000000");
			int rightInset = 20;
			int topInset = 10 + maxAscent;

			// draw the background
			g.setColor(getBackground());
			g.fillRect(0, 0, d.width, d.height);
			g.setColor(getForeground());

			graphBounds.x = leftInset;
			graphBounds.y = topInset;
			graphBounds.width = d.width - (leftInset + rightInset);
			graphBounds.height = d.height - (topInset + bottomInset);

			g.setColor(Color.black);
			// draw the axis first
			// start with the y axis
			g.drawLine(graphBounds.x, graphBounds.y, graphBounds.x,
					graphBounds.y + graphBounds.height + 10);
			g.drawLine(graphBounds.x - 10, graphBounds.y + graphBounds.height,
					graphBounds.x + graphBounds.width, graphBounds.y
							+ graphBounds.height);

			// draw axes values. these are the ticks which are placed on the
			// axes.
			// find out how many y axis ticks are required. roughly we want atleast
			// 50 pixels between two ticks so divide the max y by 50 and floor the
			// result.
			int nTicks = (graphBounds.height / 50);

			// A panel under 50 px tall still gets one tick, which also keeps the divisions below
			// from being by zero.
			if (nTicks == 0) {
				nTicks = 1;
			}
			// Lower bound for the scale, so an all-zero history still gets a usable axis.
			int maxYValue = nTicks + 1;

			// getSelectedIndex returns -1 when the choice is empty; in that case only the axes are
			// drawn.
			if (showingServer >= 0) {
				DataSample maxValue = maxValues[showingServer];

				// indices: 0 failed, 1 executing, 2 done, 3 ready
				this.graphDialog.showValues[Job.JOB_FAILED] = this.graphDialog.showFailedJobs
						.getState();
				this.graphDialog.showValues[Job.JOB_READY] = this.graphDialog.showReadyJobs
						.getState();
				this.graphDialog.showValues[Job.JOB_DONE] = this.graphDialog.showDoneJobs
						.getState();
				this.graphDialog.showValues[Job.JOB_EXECUTING] = this.graphDialog.showExecutingJobs
						.getState();

				// find what is to be the maximum y value
				for (int i = 0; i < NO_OF_VALUES_SHOWN; i++)
					if (graphDialog.showValues[i]) {
						maxYValue = Math
								.max(maxYValue, maxValue.numJobs[i]);
					}
				int tickGap = graphBounds.height / nTicks;
				// Rounds the step up so nTicks * yIncr always exceeds maxYValue. E.g. a height of
				// 270 gives 5 ticks; a peak of 42 jobs then gives yIncr 9, labels 9 to 45, and the
				// line stays inside the plot.
				int yIncr = (1 + (maxYValue / nTicks));
				int val = yIncr;
				for (int i = 1; i <= nTicks; i++) {
					// draw the tick
					int tickX = graphBounds.x - 5;
					int tickY = graphBounds.y + graphBounds.height - (tickGap * i);

					g.drawLine(tickX, tickY, tickX + 5, tickY);

					String value = new StringBuffer().append(val).toString();
					val += yIncr;

					g
							.drawString(value, tickX
									- fm.stringWidth(value) - 5, tickY
									+ halfAscent);
				}

				// start the graph with the x Axis
				int xIncrement = graphBounds.width / sampleCapacity;
				if (xIncrement == 0)
					xIncrement = 1;

				int zeroY = graphBounds.y + graphBounds.height;
				int maxShowableValue = nTicks * yIncr;
				int maxHeight = nTicks * tickGap;

				for (int j = 0; j < NO_OF_VALUES_SHOWN; j++) {
					if (graphDialog.showValues[j]) {
						int prevX = graphBounds.x;
						// The first segment starts and ends on the oldest sample, so each line
						// begins with a flat step.
						g.setColor(Job.jobStatusColors[j]);
						// prev y coordinate is the first y. i.e. the just eminent sample
						// point
						this.graphDialog.prevY[j] = (zeroY - (samples[startingIndex][showingServer].numJobs[j]
								* maxHeight / maxShowableValue));
						int index = 0;
						for (int i = 0; i < nSamples; i++) {
							index = (i + startingIndex) % sampleCapacity;
							int currX = prevX + xIncrement;

							// Multiplying before dividing keeps integer precision;
							// maxShowableValue is at least 1, so the division is defined.
							graphDialog.currY[j] = (zeroY - (
									samples[index][showingServer].numJobs[j]
											* maxHeight / maxShowableValue));
							g.drawLine(currX - xIncrement, this.graphDialog.prevY[j],
									currX, this.graphDialog.currY[j]);

							// the curr point becomes the next point's prev
							// point
							this.graphDialog.prevY[j] = this.graphDialog.currY[j];
							// increment the prev x value
							prevX = currX;
						}
					}
				}
			}
			if (paint) {
				paint(g);
			}
		}

		/**
		 * Fixed preferred size; the same Dimension object is returned on every call.
		 */
		public Dimension getPreferredSize() {
			this.prefSize.width = 500;
			this.prefSize.height = 300;
			return (prefSize);
		}

		/**
		 * Expects a column index as laid out in serverChoice; -1 disables the plot.
		 */
		public void setServerShowing(int which) {
			this.showingServer = which;
			repaint();
		}

		/**
		 * Records one snapshot of every server's counters, then redraws. Synchronized so that
		 * concurrent calls cannot interleave their ring-buffer updates.
		 */
		public synchronized void setServers(ServerList serverList) {
			// if the number of servers in the server list has increased then update the number of servers or 
			// if this is the first run then create the data samples
			Server[] servers = serverList.servers;
			int nServers = serverList.nServers;
			int nJobs = serverList.totalNumJobs;

			// Rebuilds the menu and widens the columns only when servers were added, or on the
			// first call.
			if (samples[0].length < nServers + 1 || firstTime) {
				firstTime = false;
				// update the server menu
				graphDialog.serverChoice.removeAll();
				for (int i = 0; i < nServers; i++) {
					graphDialog.serverChoice.add(new StringBuffer(String.valueOf(
							servers[i].serverName)).append(" - ").append(
							servers[i].hostName).toString());
				}
				// Added last so that its index equals nServers, the total column.
				graphDialog.serverChoice.add("Total out of all Jobs");

				for (int i = 0; i < sampleCapacity; i++) {
					DataSample[] ds = samples[i];
					// Existing columns are copied across; only the added ones are created.
					samples[i] = new DataSample[Math.max(ds.length, nServers + 3)];
					// copy existing ones
					System.arraycopy(ds, 0, samples[i], 0, ds.length);
					// initialize all new ones
					for (int j = ds.length; j < samples[i].length; j++) {
						samples[i][j] = graphDialog.new DataSample();
					}
				}
				DataSample[] ds = maxValues;
				maxValues = new DataSample[Math.max(ds.length, nServers + 3)];
				// copy existing ones
				System.arraycopy(ds, 0, maxValues, 0, ds.length);
				// initialize all new ones
				for (int j = ds.length; j < maxValues.length; j++) {
					maxValues[j] = graphDialog.new DataSample();
				}
			}
			// A changed server count changes what each column means, so the visible history
			// restarts. Old rows stay allocated but fall outside the live window.
			if (serversPerSample != nServers + 1) {
				serversPerSample = nServers + 1;
				startingIndex = 0;
				nSamples = 0;
			}
			System.gc();

			// if all the samples have not been filled yet then set the number of
			// readings we have and then set the last reading of all the servers
			// in the current index...
			int currIndex = (startingIndex + nSamples) % sampleCapacity;

			// Once full, the window start moves forward one row, so the count stays at
			// sampleCapacity and the newest sample takes the row that held the oldest.
			if (nSamples == sampleCapacity) {
				// increment the starting point
				startingIndex = (startingIndex + 1) % sampleCapacity;
			} else {
				// increment the # of samples
				nSamples++;
			}
			// update the values in the last+1 server row to be the sum of the ones
			// in the rest of the servers

			samples[currIndex][nServers].reset();
			// Copies each server's counters into its own column and adds them into the total
			// column.
			for (int i = 0; i < serversPerSample - 1; i++) {
				samples[currIndex][i].setJobCount(servers[i].jobCounter);
				samples[currIndex][nServers].incrementJobs(servers[i].jobCounter);
			}
			// update the max values for the number of servers...
			for (int i = 0; i < serversPerSample - 1; i++) {
				maxValues[i].reset();
			}

			// Recomputes each column's per-status maxima over the live rows only. jc aliases the
			// array that reset zeroes in place.
			for (int server = 0; server <= nServers; server++) {
				int[] jc = maxValues[server].numJobs;
				maxValues[server].reset();
				for (int i = 0; i < nSamples; i++) {
					int index = (i + startingIndex) % sampleCapacity;
					if (samples[index][server].numJobs[Job.JOB_EXECUTING] > jc[Job.JOB_EXECUTING]) {
						jc[Job.JOB_EXECUTING] = samples[index][server].numJobs[Job.JOB_EXECUTING];
					}
					if (samples[index][server].numJobs[Job.JOB_DONE] > jc[Job.JOB_DONE]) {
						jc[Job.JOB_DONE] = samples[index][server].numJobs[Job.JOB_DONE];
					}
					if (samples[index][server].numJobs[Job.JOB_FAILED] > jc[Job.JOB_FAILED]) {
						jc[Job.JOB_FAILED] = samples[index][server].numJobs[Job.JOB_FAILED];
					}
					if (samples[index][server].numJobs[Job.JOB_READY] > jc[Job.JOB_READY]) {
						jc[Job.JOB_READY] = samples[index][server].numJobs[Job.JOB_READY];
					}
				}
			}
			repaint();
		}
	}

	/**
	 * One reading of the four job-status counts, for a single server or for the total.
	 */
	protected class DataSample {
		// indices: 0 failed, 1 executing, 2 done, 3 ready
		int[] numJobs = new int[GraphPanel.NO_OF_VALUES_SHOWN];

		public DataSample() {
			reset();
		}

		public String toString() {
			return new StringBuffer("Failed: ").append(numJobs[Job.JOB_FAILED]).append(
					", ").append("Executing: ").append(numJobs[Job.JOB_EXECUTING]).append(
					", ").append("Ready: ").append(numJobs[Job.JOB_READY]).append(
					", ").append("Done: ").append(numJobs[Job.JOB_DONE]).toString();
		}

		public void reset() {
			for (int i = 0; i < numJobs.length; i++)
				numJobs[i] = 0;
		}

		/**
		 * counters needs at least NO_OF_VALUES_SHOWN entries; any extra entries are ignored.
		 */
		public void setJobCount(int[] counters) {
			for (int i = 0; i < numJobs.length; i++)
				numJobs[i] = counters[i];
		}

		/**
		 * Adds instead of replacing; this is how the total column accumulates all servers.
		 */
		public void incrementJobs(int[] jobCount) {
			numJobs[Job.JOB_READY] += jobCount[Job.JOB_READY];
			numJobs[Job.JOB_DONE] += jobCount[Job.JOB_DONE];
			numJobs[Job.JOB_FAILED] += jobCount[Job.JOB_FAILED];
			numJobs[Job.JOB_EXECUTING] += jobCount[Job.JOB_EXECUTING];
		}
	}
}
