package gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program as its user would: MainScreen.main starts it once for the whole test run, in
 * the tests' start folder beside the small scowl/ list, and the tests find, click and answer
 * through its windows.
 */
final class Program {

	private static final long TIMEOUT_MS = 60000;

	private static JFrame frame;

	private Program() {
	}

	/**
	 * The main window, started on first use with a fresh default setup.
	 */
	static synchronized JFrame frame() {
		if (frame == null) {
			delete(new File("setup"));
			delete(new File("previous_setups.txt"));
			start();
		}
		return frame;
	}

	/**
	 * Starts the program on the start folder as it is.
	 */
	static synchronized void start() {
		MainScreen.main(new String[0]);
		waitFor("the main window", () -> mainFrame() != null);
		frame = mainFrame();
		waitIdle();
	}

	private static JFrame mainFrame() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof JFrame && f.isShowing() && ((JFrame) f).getJMenuBar() != null) {
				return (JFrame) f;
			}
		}
		return null;
	}

	static void delete(File file) {
		if (!file.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(file.toPath())) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs the step on the event thread and waits for it.
	 */
	static void act(Step step) {
		onEdt(() -> {
			step.run();
			return null;
		});
	}

	static <T> T onEdt(Callable<T> callable) {
		if (SwingUtilities.isEventDispatchThread()) {
			try {
				return callable.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(callable.call());
				} catch (Exception e) {
					failure.set(e);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (failure.get() != null) {
			throw new IllegalStateException(failure.get());
		}
		return result.get();
	}

	/**
	 * Waits until the condition holds; a failure names any dialog left open.
	 */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what + openDialogs());
			}
			sleep(50);
		}
	}

	private static String openDialogs() {
		StringBuilder text = new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				text.append("; open dialog '").append(((JDialog) w).getTitle()).append("'");
				JOptionPane pane = findOrNull(w, JOptionPane.class, p -> true);
				if (pane != null) {
					text.append(": ").append(pane.getMessage());
				}
			}
		}
		return text.toString();
	}

	/**
	 * Waits until the program has finished its work: the interface is enabled again for a while.
	 */
	static void waitIdle() {
		JSlider slider = find(frame(), JSlider.class, s -> true);
		int enabledPolls = 0;
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (enabledPolls < 6) {
			sleep(50);
			enabledPolls = onEdt(slider::isEnabled) ? enabledPolls + 1 : 0;
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for the program to finish its work" + openDialogs());
			}
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<? super T> which) {
		T found = findOrNull(root, type, which);
		if (found == null) {
			fail("No " + type.getSimpleName() + " found");
		}
		return found;
	}

	static <T extends Component> T findOrNull(Container root, Class<T> type, Predicate<? super T> which) {
		return onEdt(() -> search(root, type, which));
	}

	private static <T extends Component> T search(Component c, Class<T> type, Predicate<? super T> which) {
		if (type.isInstance(c) && which.test(type.cast(c))) {
			return type.cast(c);
		}
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			T found = search(child, type, which);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The button or menu item showing the text or carrying an action of that name.
	 */
	static AbstractButton button(Container root, String name) {
		return find(root, AbstractButton.class, b -> name.equals(b.getText())
				|| (b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME))));
	}

	/**
	 * Clicks as a user would; the click returns once the event thread has taken it, even where it
	 * opens a dialog.
	 */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
		act(() -> {
		});
	}

	/**
	 * Selects the side bar tab and returns it.
	 */
	static Component tab(String title) {
		JTabbedPane tabs = find(frame(), JTabbedPane.class, t -> true);
		return onEdt(() -> {
			int index = tabs.indexOfTab(title);
			tabs.setSelectedIndex(index);
			return tabs.getComponentAt(index);
		});
	}

	/**
	 * Answers the next dialog with that title, when it shows, by the given act on the event
	 * thread. The returned thread ends once the dialog was answered, or when interrupted.
	 */
	static Thread answer(String title, Consumer<JDialog> act) {
		Thread answerer = new Thread(() -> {
			long end = System.currentTimeMillis() + TIMEOUT_MS;
			while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
						SwingUtilities.invokeLater(() -> act.accept((JDialog) w));
						return;
					}
				}
				sleep(50);
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		return answerer;
	}

	static Thread answer(String title, String buttonText) {
		return answer(title, d -> search(d, AbstractButton.class, b -> buttonText.equals(b.getText())).doClick());
	}

	/**
	 * Answers the next file dialog with that title by choosing the file.
	 */
	static Thread chooseFile(String title, File file) {
		return answer(title, d -> {
			JFileChooser chooser = search(d, JFileChooser.class, c -> true);
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(new File[] { file });
			} else {
				chooser.setSelectedFile(file);
			}
			chooser.approveSelection();
		});
	}

	/**
	 * Waits until the dialog was answered and the answer taken.
	 */
	static void join(Thread answerer) {
		try {
			answerer.join(TIMEOUT_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		act(() -> {
		});
	}

	static DocumentView documentView() {
		return find(frame(), DocumentView.class, v -> true);
	}

	static JTextPane textPane() {
		return find(documentView(), JTextPane.class, p -> true);
	}

	static String text() {
		return onEdt(() -> textPane().getText());
	}

	/**
	 * Opens the file through the Open action, discarding the unsaved changes other tests left.
	 */
	static void open(File file) {
		Thread discard = answer("Save changes?", "Discard changes");
		Thread choose = chooseFile("Open", file);
		click(button(frame(), "Open"));
		join(choose);
		discard.interrupt();
		waitFor("the file's text", () -> text().contains(read(file).trim()));
		waitIdle();
	}

	static String read(File file) {
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Starts a new document holding the text, as a paste does.
	 */
	static void load(String text) {
		click(button(frame(), "New"));
		waitIdle();
		documentView().insertText(text);
		waitFor("the text to show", () -> text().length() >= text.trim().length() && !text().isBlank());
		waitIdle();
	}

	/**
	 * Right-clicks the first occurrence of the word in the text, once the program is idle, and
	 * returns the popup menu's items, those of its submenus included.
	 */
	static List<JMenuItem> popupAt(String word) {
		waitIdle();
		int offset = text().indexOf(word);
		if (offset < 0) {
			fail("'" + word + "' is not in the text: " + text());
		}
		act(() -> {
			JTextPane pane = textPane();
			Rectangle r = pane.modelToView(offset + 1);
			Point p = new Point(r.x, r.y + r.height / 2);
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3));
		});
		waitFor("the popup menu", () -> findPopup() != null);
		JPopupMenu popup = findPopup();
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		act(() -> collect(popup, items));
		act(() -> popup.setVisible(false));
		waitFor("the popup menu to close", () -> findPopup() == null);
		return items;
	}

	private static void collect(Container menu, List<JMenuItem> items) {
		Component[] children = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
		for (Component c : children) {
			if (c instanceof JMenuItem) {
				items.add((JMenuItem) c);
			}
			if (c instanceof JMenu) {
				collect((JMenu) c, items);
			}
		}
	}

	private static JPopupMenu findPopup() {
		for (Window w : Window.getWindows()) {
			JPopupMenu popup = w.isShowing() ? findOrNull(w, JPopupMenu.class, JPopupMenu::isShowing) : null;
			if (popup != null) {
				return popup;
			}
		}
		return findOrNull(frame(), JPopupMenu.class, JPopupMenu::isShowing);
	}

	static boolean has(List<JMenuItem> items, String name) {
		return items.stream().anyMatch(i -> name.equals(i.getText()));
	}

	/**
	 * The popup item of that name, e.g. "Normalise" under the suggestion's own submenu.
	 */
	static JMenuItem item(List<JMenuItem> items, String name) {
		for (JMenuItem item : items) {
			if (name.equals(item.getText())) {
				return item;
			}
		}
		fail("No popup item '" + name + "' among " + items.stream().map(JMenuItem::getText).toList());
		return null;
	}
}
