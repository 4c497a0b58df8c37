/**
 * The captions drawn through BitmapFont: the dialog soft keys (Menu), the diary's soft key (Diary)
 * and everything Menu2 and Shop show. They are set by init(), which GameScreen calls after it has
 * built its Menu2, so the other classes read them only while drawing.
 * Only characters BitmapFont can draw are used (Russian letters without the letter yo, digits,
 * punctuation from its table, space). The soft-key bars are split at x = 88, so every soft-key
 * caption is at most 80 px wide; measured with BitmapFont's table, the widest, "Открыть", is 42 px.
 */
public final class Labels {

	/** Left soft key in dialogs: back to the previous line (28 px). */
	public static String back;
	/** Right soft key in dialogs: the next line (31 px). */
	public static String next;
	/** Right soft key in dialogs, and in the menu screens and the shop: close (39 px). */
	public static String close;
	/** The diary's left soft key: close (39 px). */
	public static String leftSoftKey;

	/** Left and right soft keys of the sound and exit questions (13 px and 19 px). */
	public static String yes;
	public static String no;
	/** Left soft key of the settings: apply the entry under the cursor (38 px). */
	public static String select;
	/** Left soft key of the site-link screen (42 px). */
	public static String open;
	/** Left soft key of the shop's list of offers (33 px). */
	public static String buy;

	/** Menu2's items by number: 0 new game ... 7 exit, 8 continue; also the screens' titles. */
	public static String[] items;
	/** Menu2's settings by cursor: 0 sound, 1 vibration, 2 start the level anew. */
	public static String[] settings;
	public static String on;
	public static String off;

	/** Title and question of the sound question (Menu2 state 9). */
	public static String soundTitle;
	public static String soundQuestion;
	/** Texts of Menu2's screens 3 (one page), 4 and 5 (scrolling), 6 (site link), 7 (exit). */
	public static String help;
	public static String story;
	public static String about;
	public static String site;
	public static String exitQuestion;

	/** The shop: the line above the offers, the offers by cursor, the paid and unpaid screens. */
	public static String shopHeading;
	public static String[] offers;
	public static String paid;
	public static String notPaid;

	/**
	 * Until this runs every field is null, so nothing may draw a caption before it. Calling it
	 * again only replaces the values.
	 */
	public static void init() {
		back = "Назад";
		next = "Далее";
		close = "Закрыть";
		// This is the same text as close but its own field, so either can change alone.
		leftSoftKey = "Закрыть";

		yes = "Да";
		no = "Нет";
		select = "Выбрать";
		open = "Открыть";
		buy = "Купить";

		// Order is part of the format, because the index is Menu2's item and state number. So
		// items[1] titles the shop, items[2] the settings, and items[3] to items[7] screens 3 to
		// 7. There is no item 9; the sound question takes soundTitle.
		items = new String[] { "Новая игра", "Магазин", "Настройки", "Управление", "Сюжет", "Об игре", "Сайт",
				"Выход", "Продолжить" };
		// The index is Menu2's cursor; GameScreen reads cursor 2 itself.
		settings = new String[] { "Звук", "Вибрация", "Начать уровень заново" };
		// on and off are appended after ": " to settings 0 and 1.
		on = "вкл";
		off = "выкл";

		soundTitle = "Звук";
		soundQuestion = "Включить звук?";
		// Every paragraph is one row of at most 158 px, so the page fits the 8 rows of the box.
		help = "Влево, вправо - идти.\nВверх - войти в дверь.\nВниз - защита, вверх - снять ее.\n"
				+ "5 - удар, 1 - другое оружие.\nЛевая клавиша - дневник.\nПравая клавиша - пауза.";
		// The two scrolling texts wrap to 9 and 10 rows, one or two more than the box shows.
		story = "Тебя заперли в зоне за то, чего ты не делал. Слушать тебя здесь никто не станет.\n"
				+ "Заключенные проверяют новичка на прочность, а охрана смотрит в другую сторону.\n"
				+ "День за днем выполняй задачи из дневника, ищи союзников и выбирайся на свободу.";
		about = "В игре пять уровней.\nЗадачи уровня записаны в дневнике: открой его левой клавишей.\n"
				+ "От ответов в разговорах зависит, что будет дальше.\nАптечки лечат, патроны дают энергию.\n"
				+ "При выходе игра запоминает уровень.";
		site = "Новости и другие наши игры - на нашем сайте.\nОткрыть его в браузере?";
		exitQuestion = "Выйти из игры?";

		shopHeading = "Поддержите авторов игры:";
		// This must not be empty: Shop wraps its cursor modulo this length and passes the cursor
		// to Billing.buy as the offer's index.
		offers = new String[] { "Малая поддержка", "Средняя поддержка", "Большая поддержка" };
		paid = "Оплата прошла.\nСпасибо за поддержку!";
		notPaid = "Оплата не прошла.\nДеньги не списаны.";
	}
}
