/*
 * Builds and runs the General tab of the settings console: storage usage with a colour-graded bar,
 * the computer name, a Windows drive letter picker, and, when AppSettings.isVirgaApp() is true,
 * behaviour checkboxes and media-library folder controls. constructTab must run first, because
 * reset, apply and refresh all use the widget fields it assigns. reset copies saved settings into
 * the widgets, user edits enable Apply, and apply writes back only the values that differ. refresh
 * queries the quota on a single background thread and then updates the label and the shared
 * percent field on the UI thread. The paint listener reads that field when it draws the bar.
 */
package com.elrador.ui.console;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.ConsoleGeneralSettingsPageConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Settings tab whose widget set depends on the app mode and the platform; fields for groups that
 * were never built stay null.
 */
public class SettingsGeneralTab extends SettingsConsoleTab {
	
	private final static I18n i18n = I18nFactory.getI18n(SettingsGeneralTab.class, "com.elrador.i18n.Messages");

	/**
	 * Bar colours come from the configuration as strings passed to ui.getColor; the paint listener
	 * picks one by the percent thresholds.
	 */
	private static final String STORAGE_GREEN = ConsoleGeneralSettingsPageConfig.getStorageGreenColor();
	private static final String STORAGE_YELLOW = ConsoleGeneralSettingsPageConfig.getStorageYellowColor();
	private static final String STORAGE_ORANGE = ConsoleGeneralSettingsPageConfig.getStorageOrangeColor();
	private static final String STORAGE_RED = ConsoleGeneralSettingsPageConfig.getStorageRedColor();

	/**
	 * Also serves as a sentinel value in the folder text box: apply skips any folder text equal to
	 * this translated string.
	 */
	private static final String NOT_FOUND_STRING = i18n.tr("Not Found");

	protected Composite general;
	protected Text computerName;
	protected Label percentLabel;
	protected Combo driveLetterCombo;
	/**
	 * Filled once from NativeHelper and then reused; combo item i is driveLetters[i], so apply
	 * maps the selected index straight back to a letter.
	 */
	protected String[] driveLetters;
	/**
	 * Storage use as a whole percentage clamped to 0..100; refresh writes it on the UI thread and
	 * the bar's paint listener reads it.
	 */
	protected long percent;
	/**
	 * A single thread runs quota queries one at a time in the order they are submitted, so a slow
	 * query never overlaps a newer one.
	 */
	protected ExecutorService refreshExecutor;
	protected Button runOnStartupButton;
	protected Button sleepControlButton;
	private Button syncPlaylistsButton;
	private Button iTunesArtworkButton;
	private Text iTunesFolderTextBox;

	/**
	 * Its isInstalled result decides whether the folder group and playlist button are built at
	 * all.
	 */
	ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);

	public SettingsGeneralTab(ZumoUI ui, Shell shell, SettingsConsolePage parentPage) {
		super(ui, shell, parentPage);
		percent = 0;
		refreshExecutor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void dispose() {
		// After shutdown, tasks already queued still finish, but a later refresh submit is
		// rejected with RejectedExecutionException.
		refreshExecutor.shutdown();
	}

	@Override
	public String getTabName() {
		return i18n.tr("General");
	}

	@Override
	public Composite getTabContent() {
		return general;
	}

	@Override
	public void constructTab(Composite parent, int layoutStyle) {
		// Outer composite returned by getTabContent; the content composite goes inside it, and
		// addButtons appends the tab's buttons at the end.
		general = new Composite(parent, layoutStyle);

		GridLayout generalLayout = new GridLayout();
		generalLayout.numColumns = 1;
		generalLayout.marginHeight = 0;
		generalLayout.marginWidth = 0;
		general.setLayout(generalLayout);

		GridData generalGridData = new GridData();
		generalGridData.grabExcessHorizontalSpace = true;
		generalGridData.horizontalAlignment = SWT.FILL;
		generalGridData.grabExcessVerticalSpace = true;
		generalGridData.verticalAlignment = SWT.FILL;
		general.setLayoutData(generalGridData);

		Composite generalContent = new Composite(general, SWT.NONE);
		GridLayout generalContentLayout = new GridLayout();
		generalContentLayout.numColumns = 1;
		generalContentLayout.marginHeight = 0;
		generalContentLayout.marginWidth = 0;
		generalContentLayout.verticalSpacing = 15;
		generalContent.setLayout(generalContentLayout);

		GridData generalContentGridData = new GridData();
		generalContentGridData.grabExcessHorizontalSpace = true;
		generalContentGridData.grabExcessVerticalSpace = true;
		generalContentGridData.horizontalAlignment = SWT.FILL;
		generalContentGridData.verticalAlignment = SWT.FILL;
		generalContent.setLayoutData(generalContentGridData);

		// The storage group exists only outside isVirgaApp mode, so percentLabel is null in that
		// mode; refresh checks the same flag before it touches the label.
		if (!AppSettings.isVirgaApp()) {
			GroupComposite storageGroup = new GroupComposite(generalContent, SWT.NONE);
			GridLayout storageLayout = new GridLayout();
			storageLayout.numColumns = 2;
			storageLayout.marginHeight = 10;
			storageLayout.marginBottom = 10;
			storageLayout.marginWidth = 20;
			storageLayout.horizontalSpacing = 30;
			storageGroup.setLayout(storageLayout);
			GridData storageData = new GridData();
			storageData.grabExcessHorizontalSpace = true;
			storageData.horizontalAlignment = SWT.FILL;
			storageGroup.setLayoutData(storageData);
			storageGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
			storageGroup.setText(i18n.tr("Storage Usage"));
			storageGroup.setFont(headerFont);
			storageGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

			percentLabel = new Label(storageGroup, SWT.NONE);
			GridData percentLabelGridData = new GridData();
			percentLabelGridData.grabExcessHorizontalSpace = true;
			percentLabelGridData.horizontalAlignment = SWT.FILL;
			percentLabelGridData.horizontalSpan = 2;
			percentLabel.setLayoutData(percentLabelGridData);

			final Composite storageBar = new Composite(storageGroup, SWT.NONE);
			GridData storageBarData = new GridData();
			storageBarData.widthHint = 200;
			storageBarData.heightHint = 16;
			storageBarData.verticalAlignment = GridData.CENTER;
			storageBar.setLayoutData(storageBarData);

			// Redrawn on every paint from the current percent, with a white rounded background and
			// a black outline. Example with a width of 200 and percent 60: the colour is yellow
			// and the fill is max(4, 120 - 4) = 116 pixels wide. At percent 0 the max keeps a 4
			// pixel sliver visible.
			storageBar.addListener(SWT.Paint, new SafeListener() {
				@Override
				public void safeHandleEvent(Event event) {
					Rectangle rect = storageBar.getBounds();
					GC gc = event.gc;
					gc.setBackground(ui.getColor("FFFFFF"));
					gc.fillRoundRectangle(0, 0, rect.width, rect.height, 4, 4);
					gc.setForeground(ui.getColor("000000"));
					gc.drawRoundRectangle(0, 0, rect.width - 2, rect.height - 1, 4, 4);

					// Thresholds: up to 50 green, 51 to 75 yellow, 76 to 95 orange, above 95 red.
					if (percent <= 50)
						gc.setBackground(ui.getColor(STORAGE_GREEN));
					else if (percent <= 75)
						gc.setBackground(ui.getColor(STORAGE_YELLOW));
					else if (percent <= 95)
						gc.setBackground(ui.getColor(STORAGE_ORANGE));
					else
						gc.setBackground(ui.getColor(STORAGE_RED));
					// rect.width * percent is computed as a long before dividing by 100, and the 2
					// pixel offset and the minus 4 keep the fill inside the outline.
					gc.fillRoundRectangle(2, 2, Math.max(4, (int) (rect.width * percent / 100) - 4),
							rect.height - 4, 2, 2);
				}
			});

			Button upgradeButton = new Button(storageGroup, SWT.PUSH);
			GridData upgradeButtonData = new GridData();
			upgradeButtonData.horizontalAlignment = GridData.BEGINNING;
			upgradeButtonData.widthHint = 100;
			upgradeButton.setLayoutData(upgradeButtonData);
			upgradeButton.setText(i18n.tr("Upgrade"));
			upgradeButton.addListener(SWT.Selection, new SafeListener() {
				@Override
				public void safeHandleEvent(Event event) {
					URLHelper.launchPageWithLogin("/settings/billing?source=c_console");
				}
			});
		}

		GroupComposite computerNameGroup = new GroupComposite(generalContent, SWT.NONE);
		GridLayout computerNameLayout = new GridLayout();
		computerNameLayout.numColumns = 1;
		computerNameLayout.marginHeight = 5;
		computerNameLayout.marginBottom = 5;
		computerNameLayout.marginWidth = 20;
		computerNameGroup.setLayout(computerNameLayout);
		GridData computerNameData = new GridData();
		computerNameData.grabExcessHorizontalSpace = true;
		computerNameData.horizontalAlignment = SWT.FILL;
		computerNameGroup.setLayoutData(computerNameData);
		computerNameGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
		computerNameGroup.setText(i18n.tr("Computer Name"));
		computerNameGroup.setFont(headerFont);
		computerNameGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

		Label computerNameInstructions = new Label(computerNameGroup, SWT.WRAP);
		GridData computerNameInstructionsData = new GridData();
		computerNameInstructionsData.verticalAlignment = GridData.CENTER;
		computerNameInstructions.setLayoutData(computerNameInstructionsData);
		computerNameInstructions.setText(i18n.tr("Name your computer.  You may not use any of the following characters: {0}", RemoteFile.getInvalidCharsString()));
		computerNameInstructions.setFont(defaultFont);
		computerName = new Text(computerNameGroup, SWT.SINGLE | SWT.BORDER);
		GridData computerNameTextData = new GridData();
		computerNameTextData.verticalAlignment = GridData.CENTER;
		computerNameTextData.grabExcessHorizontalSpace = true;
		computerNameTextData.horizontalAlignment = SWT.FILL;
		computerName.setLayoutData(computerNameTextData);
		computerName.setFont(smallFont);

		// Builds the text as it would be after the edit by splicing event.text into the current
		// text between event.start and event.end, then cancels the edit if the whole result
		// matches the invalid-characters regex. Example: with "abc" and "d" typed at the end,
		// start = end = 3 gives "abcd". While the field is empty, any edit passes, pasted text
		// included.
		computerName.addListener(SWT.Verify, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				if (computerName.getText().equals(""))
					return; // The first character is always allowed
				StringBuilder sb = new StringBuilder();
				sb.append(computerName.getText());
				sb.replace(event.start, event.end, event.text);
				if (sb.toString().matches(RemoteFile.getInvalidCharsRegex(false))) {
					event.doit = false;
				}
			}
		});
		// SWT also fires Modify for setText calls, so reset filling the field enables Apply as
		// well.
		computerName.addListener(SWT.Modify, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}
		});

		// The drive group is built only outside isVirgaApp mode and only on Windows; apply and
		// reset use driveLetterCombo under the same conditions.
		if (!AppSettings.isVirgaApp() && Platform.isWindows()) {
			GroupComposite driveGroup = new GroupComposite(generalContent, SWT.NONE);
			GridLayout driveLayout = new GridLayout();
			driveLayout.numColumns = 1;
			driveLayout.marginHeight = 10;
			driveLayout.marginBottom = 5;
			driveLayout.marginWidth = 20;
			driveGroup.setLayout(driveLayout);
			GridData driveData = new GridData();
			driveData.grabExcessHorizontalSpace = true;
			driveData.horizontalAlignment = SWT.FILL;
			driveGroup.setLayoutData(driveData);
			driveGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
			driveGroup.setText(i18n.tr("Drive Letter"));
			driveGroup.setFont(headerFont);
			driveGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

			Label driveInstructions = new Label(driveGroup, SWT.WRAP);
			GridData driveInstructionsData = new GridData();
			driveInstructionsData.verticalAlignment = GridData.CENTER;
			driveInstructionsData.grabExcessHorizontalSpace = true;
			driveInstructionsData.horizontalAlignment = SWT.FILL;
			driveInstructions.setLayoutData(driveInstructionsData);
			driveInstructions.setText(i18n.tr("Select the drive letter you would like {0} to use.", GeneralConfig.getBrandName()));
			driveInstructions.setFont(defaultFont);

			Label driveInstructionsPart2 = new Label(driveGroup, SWT.WRAP);
			GridData driveInstructionsData2 = new GridData();
			driveInstructionsData2.verticalAlignment = GridData.CENTER;
			driveInstructionsData2.grabExcessHorizontalSpace = true;
			driveInstructionsData2.horizontalAlignment = SWT.FILL;
			driveInstructionsPart2.setLayoutData(driveInstructionsData2);
			driveInstructionsPart2.setText(i18n.tr("(After applying the settings you will need to restart {0} to change the drive letter.)", GeneralConfig.getBrandName()));
			driveInstructionsPart2.setFont(smallFont);

			Composite driveFields = new Composite(driveGroup, SWT.NONE);
			GridLayout driveFieldsLayout = new GridLayout();
			driveFieldsLayout.numColumns = 2;
			driveFieldsLayout.horizontalSpacing = 10;
			driveFieldsLayout.marginWidth = 0;
			driveFieldsLayout.marginHeight = 0;
			driveFields.setLayout(driveFieldsLayout);
			GridData driveFieldsData = new GridData();
			driveFieldsData.verticalAlignment = GridData.CENTER;
			driveFields.setLayoutData(driveFieldsData);

			Label driveLetterLabel = new Label(driveFields, SWT.NONE);
			GridData driveLetterLabelData = new GridData();
			driveLetterLabelData.verticalAlignment = GridData.CENTER;
			driveLetterLabelData.horizontalAlignment = GridData.END;
			driveLetterLabel.setLayoutData(driveLetterLabelData);
			driveLetterLabel.setText(i18n.tr("Drive letter:"));
			driveLetterLabel.setFont(defaultFont);

			driveLetterCombo = new Combo(driveFields, SWT.READ_ONLY);
			GridData driveLetterData = new GridData();
			driveLetterData.widthHint = 150;
			driveLetterData.verticalAlignment = GridData.CENTER;
			driveLetterCombo.setLayoutData(driveLetterData);

			// Loads the drive list only if reset has not already loaded it, so both methods share
			// one list.
			if (driveLetters == null) {
				driveLetters = NativeHelper.getAvailableDrives();
				driveLetterCombo.setItems(driveLetters);
			}

			driveLetterCombo.setItems(driveLetters);
			driveLetterCombo.addListener(SWT.Selection, new SafeListener() {
				@Override
				public void safeHandleEvent(Event event) {
					setApplyEnabled(true);
				}
			});
		}

		// Behaviour and folder controls replace the storage and drive groups in this mode.
		if (AppSettings.isVirgaApp()) {

			GroupComposite userPrefsGroup = new GroupComposite(generalContent, SWT.NONE);
			GridLayout userPrefsLayout = new GridLayout();
			userPrefsLayout.numColumns = 1;
			userPrefsLayout.marginHeight = 10;
			userPrefsLayout.marginBottom = 5;
			userPrefsLayout.marginWidth = 20;
			userPrefsGroup.setLayout(userPrefsLayout);
			GridData userPrefsData = new GridData();
			userPrefsData.grabExcessHorizontalSpace = true;
			userPrefsData.horizontalAlignment = SWT.FILL;
			userPrefsGroup.setLayoutData(userPrefsData);
			userPrefsGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
			userPrefsGroup.setText(i18n.tr("Behavior"));
			userPrefsGroup.setFont(headerFont);
			userPrefsGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

			runOnStartupButton = new Button(userPrefsGroup, SWT.CHECK);
			GridData runOnStartupButtonData = new GridData();
			runOnStartupButtonData.verticalIndent = 4;
			runOnStartupButtonData.verticalAlignment = GridData.CENTER;
			runOnStartupButton.setLayoutData(runOnStartupButtonData);
			runOnStartupButton.setText(i18n.tr("Run on start up"));
			runOnStartupButton.setFont(defaultFont);
			runOnStartupButton.addListener(SWT.Selection, new SafeListener() {
				@Override
				public void safeHandleEvent(Event event) {
					setApplyEnabled(true);
				}
			});

			sleepControlButton = new Button(userPrefsGroup, SWT.CHECK);
			GridData sleepControlButtonData = new GridData();
			sleepControlButtonData.verticalIndent = 4;
			sleepControlButtonData.verticalAlignment = GridData.CENTER;
			sleepControlButton.setLayoutData(sleepControlButtonData);
			sleepControlButton.setText(i18n.tr("Prevent computer from going to sleep"));
			sleepControlButton.setFont(defaultFont);
			sleepControlButton.addListener(SWT.Selection, new SafeListener() {
				@Override
				public void safeHandleEvent(Event event) {
					setApplyEnabled(true);
				}
			});

			// Without the program installed, iTunesFolderTextBox, iTunesArtworkButton and
			// syncPlaylistsButton stay null, and apply and reset skip them through their null
			// checks.
			if (iTunes.isInstalled()) {
				GroupComposite iTunesGroup = new GroupComposite(generalContent, SWT.NONE);
				GridLayout iTunesLayout = new GridLayout();
				iTunesLayout.numColumns = 1;
				iTunesLayout.marginHeight = 10;
				iTunesLayout.marginBottom = 5;
				iTunesLayout.marginWidth = 20;
				iTunesGroup.setLayout(iTunesLayout);
				GridData iTunesData = new GridData();
				iTunesData.grabExcessHorizontalSpace = true;
				iTunesData.horizontalAlignment = SWT.FILL;
				iTunesGroup.setLayoutData(iTunesData);
				iTunesGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
				iTunesGroup.setText(i18n.tr("iTunes"));
				iTunesGroup.setFont(headerFont);
				iTunesGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

				String toolTip = i18n
						.tr("You only need to change this if you have moved the iTunes XML file from its default location.");

				Label iTunesFolderLabel = new Label(iTunesGroup, SWT.WRAP);
				GridData iTunesFolderLabelData = new GridData();
				iTunesFolderLabelData.verticalAlignment = GridData.CENTER;
				iTunesFolderLabel.setLayoutData(iTunesFolderLabelData);
				iTunesFolderLabel.setText(i18n.tr("iTunes Configuration Folder:"));
				iTunesFolderLabel.setToolTipText(toolTip);
				iTunesFolderLabel.setFont(defaultFont);

				Composite iTunesFolderFields = new Composite(iTunesGroup, SWT.NONE);
				GridLayout iTunesFolderFieldsLayout = new GridLayout();
				iTunesFolderFieldsLayout.numColumns = 3;
				iTunesFolderFieldsLayout.horizontalSpacing = 10;
				iTunesFolderFieldsLayout.marginWidth = 0;
				iTunesFolderFieldsLayout.marginHeight = 0;
				iTunesFolderFields.setLayout(iTunesFolderFieldsLayout);
				GridData iTunesFolderFieldsData = new GridData();
				iTunesFolderFieldsData.verticalAlignment = GridData.CENTER;
				iTunesFolderFields.setLayoutData(iTunesFolderFieldsData);

				iTunesFolderTextBox = new Text(iTunesFolderFields, SWT.SINGLE);
				GridData iTunesFolderTextBoxData = new GridData();
				iTunesFolderTextBoxData.widthHint = 200;
				iTunesFolderTextBox.setLayoutData(iTunesFolderTextBoxData);
				// Read-only, so only the Change and Reset buttons can alter the path, which keeps
				// free-typed paths out of apply.
				iTunesFolderTextBox.setEditable(false);
				iTunesFolderTextBox.setText(getITunesFolderText());
				iTunesFolderTextBox.setToolTipText(toolTip);
				iTunesFolderTextBox.setFont(defaultFont);

				Button iTunesFolderChangeButton = new Button(iTunesFolderFields, SWT.PUSH);
				iTunesFolderChangeButton.setText(i18n.tr("Change..."));
				iTunesFolderChangeButton.setToolTipText(toolTip);
				iTunesFolderChangeButton.setFont(defaultFont);
				iTunesFolderChangeButton.addListener(SWT.Selection, new SafeListener() {
					@Override
					public void safeHandleEvent(Event event) {
						// The dialog starts in the cache root on Windows and in the user's home
						// directory elsewhere; open returns null when the user cancels, and then
						// nothing changes.
						DirectoryDialog dirDialog = new DirectoryDialog(ui.getShell(), SWT.APPLICATION_MODAL);
						dirDialog.setText(i18n.tr("Add Folder"));
						if (Platform.isWindows()) {
							dirDialog.setFilterPath(CacheSettings.getDefaultUserCacheDirRoot().getAbsolutePath());
						} else {
							dirDialog.setFilterPath(System.getProperty("user.home"));
						}
						String dir = dirDialog.open();
						if (dir != null) {
							File dirFile = new File(dir);
							// A path that is missing or not a directory is logged and shown in an
							// error box. A valid path only fills the text box, and apply saves it
							// later.
							if (!dirFile.exists() || !dirFile.isDirectory()) {
								final MessageBox msgBox = new MessageBox(ui.getShell(), SWT.ICON_ERROR | SWT.OK);
								msgBox.setText(i18n.tr("Error selecting folder"));
								if (!dirFile.exists()) {
									msgBox.setMessage(dirFile + i18n.tr(" does not exist!"));
								} else if (!dirFile.isDirectory()) {
									msgBox.setMessage(dirFile + i18n.tr(" is not a directory!"));
								}

								log.info("Change iTunes folder failed, folder=" + dirFile + " exists? " + dirFile.exists()
										+ " directory? " + dirFile.isDirectory());
								msgBox.open();
							} else {
								iTunesFolderTextBox.setText(dirFile.getAbsolutePath());
								setApplyEnabled(true);
							}
						}
					}
				});

				Button iTunesFolderResetButton = new Button(iTunesFolderFields, SWT.PUSH);
				iTunesFolderResetButton.setText(i18n.tr("Reset"));
				iTunesFolderResetButton.setFont(defaultFont);
				iTunesFolderResetButton.addListener(SWT.Selection, new SafeListener() {
					@Override
					public void safeHandleEvent(Event event) {
						// Falls back to the default folder only if it exists as a directory.
						// Otherwise the box shows NOT_FOUND_STRING, Apply is not enabled, and
						// apply would ignore that text anyway.
						File defaultITunesFolder = AppSettings.getDefaultITunesFolder();
						if (defaultITunesFolder != null && defaultITunesFolder.exists() && defaultITunesFolder.isDirectory()) {
							iTunesFolderTextBox.setText(defaultITunesFolder.getAbsolutePath());
							setApplyEnabled(true);
						} else {
							if (defaultITunesFolder != null) {
								log.info("Reset iTunes folder failed, folder=" + defaultITunesFolder + " exists? "
										+ defaultITunesFolder.exists() + " directory? " + defaultITunesFolder.isDirectory());
							} else {
								log.info("Reset iTunes folder failed, folder=" + defaultITunesFolder);
							}
							iTunesFolderTextBox.setText(NOT_FOUND_STRING);
						}
					}
				});

				// The artwork checkbox exists only on Windows, matching the Windows checks in
				// apply and reset.
				if (Platform.isWindows()) {
					iTunesArtworkButton = new Button(iTunesGroup, SWT.CHECK);
					iTunesArtworkButton.setText(i18n.tr("Grab artwork from iTunes"));
					iTunesArtworkButton.setFont(defaultFont);
					iTunesArtworkButton.addListener(SWT.Selection, new SafeListener() {
						@Override
						public void safeHandleEvent(Event event) {
							setApplyEnabled(true);
						}
					});
				}

				syncPlaylistsButton = new Button(iTunesGroup, SWT.PUSH);
				GridData syncPlaylistsButtonData = new GridData();
				syncPlaylistsButtonData.verticalIndent = 10;
				syncPlaylistsButtonData.verticalAlignment = GridData.CENTER;
				syncPlaylistsButton.setLayoutData(syncPlaylistsButtonData);
				syncPlaylistsButton.setText(i18n.tr("Refresh playlists"));
				syncPlaylistsButton.setFont(defaultFont);
				syncPlaylistsButton.addListener(SWT.Selection, new SafeListener() {
					@Override
					public void safeHandleEvent(Event event) {
						syncPlaylists();
					}
				});
			}
		}

		addButtons(general);
	}

	/**
	 * Reads the saved folder, the same value apply compares the text box against.
	 */
	private String getITunesFolderText() {
		return AppSettings.getITunesFolder().getAbsolutePath();
	}

	/**
	 * Disables the button, then refreshes playlists in a one-time background task. A false result
	 * or any exception shows a message, with a separate message for FileNotFoundException. The
	 * button is re-enabled through asyncExec because widgets must be touched on the UI thread, and
	 * the disposed check covers a tab closed while the task ran. Both callers run only when the
	 * folder group, and with it the button, was built.
	 */
	private void syncPlaylists() {
		syncPlaylistsButton.setEnabled(false);
		RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
			@Override
			public void safeRun() {
				boolean success = false;
				boolean noXML = false;
				try {
					success = LocalServerMetadataService.getInstance().refreshITunesPlaylists(true);
				} catch (FileNotFoundException fnfe) {
					noXML = true;
					log.info("Could not find an iTunes XML file in " + AppSettings.getITunesFolder());
				} catch (Exception e) {
					log.info("Could not refresh playlists from folder " + AppSettings.getITunesFolder(), e);
				}

				if (!success) {
					if (noXML) {
						ZumoUI.getInstance().showMessage(i18n.tr("Could not find an iTunes XML file in your iTunes directory."));
					} else {
						ZumoUI.getInstance().showMessage(i18n.tr("An error occurred refreshing your playlists.  Please try again later."));
					}
				}
				ZumoUI.asyncExec(new SafeRunnable() {
					@Override
					public void safeRun() {
						if (syncPlaylistsButton != null && !syncPlaylistsButton.isDisposed()) {
							syncPlaylistsButton.setEnabled(true);
						}
					}
				});
			}
		});
	}

	@Override
	public void apply() {
		// Disabled first so a second Apply click does nothing until another edit enables it again.
		setApplyEnabled(false);
		if (!AppSettings.isVirgaApp() && Platform.isWindows()) {
			// Relies on reset having selected an entry, since getSelectionIndex returns -1 when
			// nothing is selected.
			MiscSettings.setDriveToMount(driveLetters[driveLetterCombo.getSelectionIndex()]);
		}
		if (AppSettings.isVirgaApp()) {
			// Each setting is written and saved only when the checkbox differs from the stored
			// value, so unchanged settings cause no save.
			if ((runOnStartupButton != null) && (runOnStartupButton.getSelection() != AppSettings.getRunOnStartup())) {
				AppSettings.setRunOnStartup(runOnStartupButton.getSelection());
				AppSettings.save();
			}
			if ((sleepControlButton != null) && AppSettings.getLocalServerPreventSleepEnabled() != sleepControlButton.getSelection()) {
				AppSettings.setLocalServerPreventSleepEnabled(sleepControlButton.getSelection());
				AppSettings.save();
			}
			if (Platform.isWindows()) {
				if ((iTunesArtworkButton != null)
						&& (AppSettings.getITunesArtworkEnabled() != iTunesArtworkButton.getSelection())) {
					AppSettings.setITunesArtworkEnabled(iTunesArtworkButton.getSelection());
					AppSettings.save();
				}
			}

			// Empty text, the not-found sentinel and an unchanged path are all ignored; a new path
			// is stored and then triggers a playlist refresh from it.
			if (iTunesFolderTextBox != null) {
				String iTunesFolderFromTextBox = iTunesFolderTextBox.getText();
				String currentITunesFolder = AppSettings.getITunesFolder().getAbsolutePath();
				if (!StringUtils.isEmpty(iTunesFolderFromTextBox)
						&& !NOT_FOUND_STRING.equals(iTunesFolderFromTextBox)
						&& !iTunesFolderFromTextBox.equals(currentITunesFolder)) {
					AppSettings.setITunesFolder(new File(iTunesFolderFromTextBox));
					syncPlaylists();
				}
			}
		}

		// The name is trimmed and captured on the UI thread, and the setter runs on its own
		// "ApplySettings" thread so a slow or failing call does not block the UI. On failure,
		// syncExec puts the saved name back into the field and shows the exception message.
		final String name = computerName.getText().trim();
		new Thread(new SafeRunnable() {
			public void safeRun() {
				try {
					AppSettings.setComputerName(name);
				} catch (final Exception ex) {
					ZumoUI.syncExec(new SafeRunnable() {
						public void safeRun() {
							// Setting the name failed: restore the saved name
							// and report the error
							computerName.setText(AppSettings.getComputerName());
							MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							msgBox.setText(i18n.tr("Change Computer Name Failed"));
							msgBox.setMessage(i18n.tr(ex.getMessage()));
							msgBox.open();
						}
					});
				}
			}
		}, "ApplySettings").start();
	}

	@Override
	public void reset() {
		// Copies the stored values into whichever widgets this mode and platform built.
		computerName.setText(AppSettings.getComputerName());
		if (!AppSettings.isVirgaApp()) {
			if (Platform.isWindows()) {
				int selectedIndex = 0;
				if (driveLetters == null) {
					driveLetters = NativeHelper.getAvailableDrives();
				}
				String defaultDriveLetter = MiscSettings.getDriveToMount();
				// Linear search for the saved letter; if the letter is not in the list, index 0
				// stays selected.
				for (int i = 0; i < driveLetters.length; i++) {
					if (defaultDriveLetter.equals(driveLetters[i])) {
						selectedIndex = i;
						break;
					}
				}
				driveLetterCombo.select(selectedIndex);
			}
		} else {
			if (runOnStartupButton != null) {
				runOnStartupButton.setSelection(AppSettings.getRunOnStartup());
			}
			if (sleepControlButton != null) {
				sleepControlButton.setSelection(AppSettings.getLocalServerPreventSleepEnabled());
			}
			if (Platform.isWindows()) {
				if (iTunesArtworkButton != null) {
					iTunesArtworkButton.setSelection(AppSettings.getITunesArtworkEnabled());
				}
			}
			if (iTunesFolderTextBox != null) {
				iTunesFolderTextBox.setText(getITunesFolderText());
			}
		}
	}

	@Override
	public void refresh() {
		// Nothing to show in isVirgaApp mode, because no storage group was built.
		if (!AppSettings.isVirgaApp()) {
			refreshExecutor.submit(new SafeRunnable() {
				public void safeRun() {
					long used, left, total;
					// All three quota values are fetched on the executor thread, off the UI
					// thread, and then handed to asyncExec.
					Quota quota = Quota.getQuota();
					used = quota.getStorageUsed(true);
					left = quota.getStorageLeftLocal();
					total = quota.getStorageLimit();

					ZumoUI.asyncExec(new SafeRunnable() {
						public void safeRun() {
							// The label reads "<used> used | <left> free", or "... over" when the
							// left value is negative.
							String usedString = UIHelper.readableBytes(used, 1) + " " + i18n.tr("used") + " | ";
							// A negative left value means usage is over the limit. Example: left =
							// -2 GB shows "2 GB over" by formatting its negation.
							if (left < 0) {
								usedString += (UIHelper.readableBytes(-left, 1) + " " + i18n.tr("over"));
							} else {
								usedString += (UIHelper.readableBytes(left, 1) + " " + i18n.tr("free"));
							}
							percentLabel.setText(usedString);
							// Example: 30 GB used of a 40 GB limit gives 75, which the bar draws
							// yellow. A zero limit counts as full instead of dividing by zero, and
							// the clamp bounds usage above the limit at 100.
							percent = (total == 0) ? 100 : (used * 100 / total);
							percent = Math.max(0, Math.min(100, percent));
							// The layout is recomputed because the new label text can change its
							// preferred size.
							percentLabel.getParent().layout(true, true);
						}
					});
				}
			});
		}
	}
}
