/*
 * Each call to addListings rebuilds the tree from the page's data path under
 * EyeConstants.getEqDir(), newest file first. The text before a file name's first dash becomes its
 * group, with underscores read as spaces. Each file becomes a node labelled with that group, named
 * by its modification time, and described by part of its contents.
 */
package eye.vodel.common;

import eye.EyeConstants;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Lists the autosaved files of the current page as tree nodes, grouped by the
 * name they were saved under. Files older than 180 days are moved to an archive
 * sub directory.
 */
public class AutosaveVodel extends ControlTreeVodel {

	{
		setName("autosave");
	}

	public void addListings() {
		StopWatch watch = new StopWatch("autosave");
		reset();
		watch.report("reset");

		String homePath = EyeConstants.getEqDir();
		String autosavePath = homePath + "/autosave/" + Env.getPage().dataPath;
		File autoSaveDir = new File(autosavePath);
		// A missing directory or an empty listing leaves the tree reset and empty.
		if (!autoSaveDir.exists())
			return;
		File[] files = autoSaveDir.listFiles();
		if (files == null || files.length == 0)
			return;

		// newest first
		Arrays.sort(files, new LastModifiedFileComparator());
		ArrayUtils.reverse(files);

		// The page's record type name must match a Style constant, or valueOf throws.
		Style style = Style.valueOf(Env.getPage().getRecordType().name());

		// The cutoff is 180 days back from DateUtil.getPureDate().
		Date lastMonth = DateUtil.addDays(DateUtil.getPureDate(), -180);
		int count = 0;
		for (File file : files) {
			// Only old regular files are archived; old directories fall through to the listing
			// branch.
			if (file.lastModified() < lastMonth.getTime() && file.isFile()) {
				FileUtil.moveToSubDir(file, "archive");
			} else if (count++ < 400) {
				int dashIndex = file.getName().indexOf("-");
				if (dashIndex == -1)
					continue;

				String prefix = file.getName().substring(0, dashIndex);
				prefix = prefix.replace('_', ' ');

				ControlNode parent = ensureActionRoot(prefix, "All " + Env.getPage().getRecordType().shortLabel()
						+ "s that were autosaved under the given name");
				AutosaveNode node = new AutosaveNode(style, prefix, file);
				parent.add(node);
			}
		}
	}

	/**
	 * Autosaved page
	 */
	public class AutosaveNode extends ControlNode {
		public final File file;

		public AutosaveNode(Style matchStyle, String name, File autosaveFile) {
			super(matchStyle);
			file = autosaveFile;
			String baseName = file.getName();
			baseName = baseName.substring(baseName.indexOf("-") + 1, baseName.indexOf('.'));
			Date mod = new Date(file.lastModified());
			// The node's name is the modification time, for example "02:30 PM on Mar 05".
			DateFormat format = new SimpleDateFormat("hh:mm aaa 'on' MMM dd");
			setName(format.format(mod));
			setLabel(name);

			String contents = FileUtil.load(file);
			// The part of the contents selected by StringUtil.substring with "strategy:" is shown
			// as preformatted HTML.
			contents = StringUtil.substring(contents, "strategy:", null);
			setDescription("<HTML><pre>" + contents);
		}

	}

}
