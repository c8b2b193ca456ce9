package fa;

import java.util.ArrayList;
import java.util.HashMap;

import regex.ASCII;

/**
 * Множество целых чисел (кодов символов), например <'a'-'z'><'A'-'Z'><'0'-'9'>.<br>
 * <br>
 * Операции, которые поддерживает IntSet:<br>
 * Сравнение: empty(), size(), getMin(), getMax(), equals().<br>
 * Операции с элементами: contains(), containsRange(),
 * containsAll(), add(), addAll(), addRange(), remove(), removeAll(), removeRange(), clear().<br>
 * Логические операции: complement(), retainAll().<br>
 * Преобразования: toArray(), toString(), fromString().<br>
 * Логические операции class-метод: complement(), and(), or(), xor(), branches().<br><br>
 *
 * В классе используется интервальное представление множеств.
 * Элемент множества это интервал, заданный массивом int[]{int,int},
 * где первый элемент массива - это нижнее значение интервала,
 * а второе значение - это верхнее значение интервала.
 * IntSet это массив этих интервалов. Интервалы должны быть упорядочены
 * по возрастанию чисел, и не должны пересекаться.<br>
 *
 * EMPTY_SET = {}.<br>
 * SIGMA_SET = {{MIN_VALUE,MAX_VALUE}}
 */
public class IntSet {
    /**
     * minimal value in set
     */
    public static final int MIN_VALUE = 0;
    /**
     * maximal value in set
     */
    public static final int MAX_VALUE = 65535;
    /**
     * Множество интервалов, упорядоченных по возрастанию и не пересекающихся.
     */
    private int[][] data = new int[0][];
    /**
     * Внутренняя переменная, вычисленное значение хеш кода,
     * используется для повышения производительности при работе с IntSet.<br>
     * = Integer.MIN_VALUE, если хеш код еще не был вычислен.
     */
    private int hashCode = Integer.MIN_VALUE;

    /**
     * Создает EMPTY_SET
     */
    public IntSet() {
    }

    /**
     * Создает копию заданного множества.
     *
     * @param m множество для копирования.
     */
    public IntSet(IntSet m) {
        // Each interval is copied, so the new set shares no arrays with m.
        int[][] d = m.data;
        data = new int[d.length][];
        for (int i = 0; i < d.length; i++) {
            data[i] = new int[]{d[i][0], d[i][1]};
        }
    }

    /**
     * Создает IntSet по заданному множеству интервалов.
     * Делается это без проверки на корректность данных.
     *
     * @param d множество интервалов, ранее созданное в IntSet.
     */
    private IntSet(int[][] d) {
        // The array is kept as is, not copied. Callers pass arrays built just for the new set.
        data = d;
    }

    @Override
    public int hashCode() {
        // Integer.MIN_VALUE marks the hash as not computed, and every mutator resets it. Example
        // for {{'a','z'}}: 0*101*97 + 1*202*122 = 24644. Sums may wrap on overflow, which only
        // changes the value.
        if (hashCode == Integer.MIN_VALUE) {
            hashCode = 0;
            for (int i = 0; i < data.length; i++) {
                hashCode += i * 101 * data[i][0] + (data.length - i) * 202 * data[i][1];
            }
            // A computed hash equal to the marker is moved off it, so it is not recomputed on
            // every call.
            if (hashCode == Integer.MIN_VALUE) {//-2147483648
                hashCode = -2147483647;
            }
        }
        return hashCode;
    }

    /**
     * Сравнение двух IntSet.<br>
     * complexity линейная, min size()
     *
     * @param m IntSet для сравнения.
     * @return true если два множеста одинаковы по содержанию, false в противном случае.
     */
    public boolean equals(IntSet m) {
        if (m == this) return true;
        int[][] a = this.data, b = m.data;
        if (a == b) return true;    //тот же массив интервалов
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            //parse the interval array
            if (a[i][0] != b[i][0]) return false;
            if (a[i][1] != b[i][1]) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Content equality, matching hashCode, so hash collections find equal sets.
        return o instanceof IntSet && equals((IntSet) o);
    }

    /**
     * Возвращает строку, которая записана в виде <[content]> или <[^content]>,
     * одиночный символ, "Ф" для EMPTY_SET или "∑" для SIGMA_SET.
     *
     * @return строка формата [content] или [^content]
     */
    @Override
    public String toString() {
        String a = toString0();
        if (a.equals("Ф") || a.equals("∑")) return a;
        String b = complement(this).toString0();
        // A single value is returned bare, without brackets; fromString reads it back as content.
        if (size() == 1) {
            return a;
        }
        // The bracketed form is a+2 characters and the negated one is b+3. The direct form wins on
        // a tie or when it is one shorter.
        if (a.length() <= b.length() + 1) return "[" + a + "]";
        return "[^" + b + "]";
    }

    String toString0() {
        if (data.length == 0) return "Ф";
        if (data.length == 1 && data[0][0] == MIN_VALUE && data[0][1] == MAX_VALUE)
            return "∑";
        String a = "", b = "";
        for (int[] n : data) {
            // Only the lower end decides the group, so a range starting at a digit goes first even
            // if it ends past '9'. Two-value ranges are written as two characters without '-'.
            // Example: {{'0','9'},{'a','b'}} gives 0-9ab.
            if (n[0] >= '0' && n[0] <= '9') {
                //Цифры записываются в начале.
                if (n[0] == n[1]) a += toChar(n[0]);
                else if (n[0] + 1 == n[1]) a += toChar(n[0]) + toChar(n[1]);
                else a += toChar(n[0]) + "-" + toChar(n[1]);
            } else {
                //Прочии записываются в конце.
                if (n[0] == n[1]) b += toChar(n[0]);
                else if (n[0] + 1 == n[1]) b += toChar(n[0]) + toChar(n[1]);
                else b += toChar(n[0]) + "-" + toChar(n[1]);
            }
        }
        return a + b;
    }

    /**
     * Возвращает запись символа: сам символ, если он печатный,
     * иначе escape-последовательность или код символа в десятичной записи
     * в виде <\digits>.
     *
     * @param c код символа
     * @return String запись символа
     */
    static String toChar(int c) {
        if (ASCII.isPrint(c)) {
            // '[', '-', '^' and backslash are escaped because getChar, fromString0 and fromString
            // give them special meaning.
            if (c == '[') return "\\[";
            if (c == '^') return "\\^";
            if (c == '-') return "\\-";
            if (c == '\\') return "\\\\";
            return "" + (char) c;
        }
        if (c == '\f') return "\\f";
        if (c == '\r') return "\\r";
        if (c == '\n') return "\\n";
        if (c == '\t') return "\\t";
        // Other non-printable codes are written as a backslash and the decimal code; code 7 gives
        // \7.
        return "\\" + c;
    }

    /**
     * Создает IntSet по указанной строке.
     *
     * @param c строка формата content, [content] или [^content]
     */
    public void fromString(String c) {
        // Clearing first makes this replace the contents. "∑" then becomes the full set as the
        // complement of the empty set.
        clear();
        if (c.equals("Ф")) return;
        if (c.equals("∑")) {
            complement();
            return;
        }
        boolean b = false;
        // This assumes the last character is ']' and drops it together with '['.
        if (c.startsWith("["))
            c = c.substring(1, c.length() - 1);
        if (c.startsWith("^")) {
            c = c.substring(1);
            b = true;
        }
        fromString0(c);
        // Negation applies after all ranges are added, so [^a-c] is everything except a, b and c.
        if (b) complement();
    }

    /**
     * Добавляет к IntSet символы из указанной строки.
     *
     * @param c строка формата content.
     */
    void fromString0(String c) {
        int i = 0;
        while (i < c.length()) {
            int[] a = getChar(c, i);
            int start = a[0];
            i += a[1];
            if (i == c.length()) {
                //Handle last character
                add(start);
                break;
            }
            // A literal '-' must be written as \- to be read as a value rather than as a range.
            if (c.charAt(i) != '-') {
                //Handle case xy
                add(start);
            } else {
                //Handle case x-y
                i++;
                a = getChar(c, i);
                int end = a[0];
                i += a[1];
                // addRange throws IllegalArgumentException when the range is reversed, for example
                // z-a.
                addRange(start, end);
            }
        }
    }

    /**
     * Производит разбор строки.<br>
     * Если a.charAt(j) это символ '\', то трактуется, как начало
     * спецификатора, после которого:<br>
     * '['              -> off = 2, val = '['<br>
     * '-'              -> off = 2, val = '-'<br>
     * '^'              -> off = 2, val = '^'<br>
     * '\\'             -> off = 2, val = '\\' - это единичный символ<br>
     * 'f'              -> off = 2, val = '\f'<br>
     * 'r'              -> off = 2, val = '\r'<br>
     * 'n'              -> off = 2, val = '\n'<br>
     * 't'              -> off = 2, val = '\t'<br>
     * <digits>         -> off = 1 + число цифр, val = код символа<br>
     * Любой другой символ -> off = 1, val = код символа<br>
     * <p>
     * На выходе:<br>
     * int[2] = {val, off}
     *
     * @param a строка для разбора.
     * @param j смещение в строке.
     * @return массив значения.
     */
    static int[] getChar(String a, int j) {
        char c = a.charAt(j);
        if (c == '\\') {
            c = a.charAt(j + 1);
            switch (c) {
                case '[':
                case '-':
                case '^':
                case '\\':
                    return new int[]{c, 2};
                case 'f':
                    return new int[]{'\f', 2};
                case 'r':
                    return new int[]{'\r', 2};
                case 'n':
                    return new int[]{'\n', 2};
                case 't':
                    return new int[]{'\t', 2};
                default:
                    // The value is the decimal code after the backslash; "\65x" at offset 0 gives
                    // {65, 3}. With no digits, parseInt throws NumberFormatException. A backslash
                    // as the last character throws StringIndexOutOfBoundsException.
                    String s = "";
                    for (int i = j + 1; i < a.length(); i++) {
                        c = a.charAt(i);
                        if (c >= '0' && c <= '9') s += c;
                        else break;
                    }
                    int code = Integer.parseInt(s);
                    return new int[]{code, s.length() + 1};
            }
        }
        return new int[]{c, 1};
    }

    /**
     * Тестирует IntSet на пустоту, эквивалент .size()==0
     *
     * @return true если EMPTY_SET, иначе false
     */
    public boolean empty() {
        return data.length == 0;
    }

    /**
     * Возвращает количество элементов в данном множестве.<br>
     * complexity линейная
     *
     * @return количество элементов в множестве.
     */
    public int size() {
        int s = 0;
        for (int[] n : data) {
            //parse the interval array
            s += n[1] - n[0] + 1;
        }
        return s;
    }

    /**
     * Возвращает все элементы в новом массиве.
     *
     * @return массив содержащий все элементы множества.
     */
    public int[] toArray() {
        int[] a = new int[size()];
        int it = 0;
        for (int i = 0; i < data.length; i++)
            for (int j = data[i][0]; j <= data[i][1]; j++, it++)
                a[it] = j;
        return a;
    }

    /**
     * Возвращает минимальный элемент, complexity const.
     *
     * @return минимальный элемент.
     */
    public int getMin() {
        // On an empty set there is no interval, and this throws ArrayIndexOutOfBoundsException;
        // check empty() first.
        return data[0][0];
    }

    /**
     * Возвращает максимальный элемент, complexity const.
     *
     * @return максимальный элемент.
     */
    public int getMax() {
        // Same as getMin: an empty set throws ArrayIndexOutOfBoundsException.
        return data[data.length - 1][1];
    }

    /**
     * Возвращает множество в EMPTY_SET.
     */
    public void clear() {
        data = new int[0][];
        hashCode = Integer.MIN_VALUE;
    }

    /**
     * Возвращает true, если данный IntSet содержит определенный элемент.
     * complexity log-n
     *
     * @param n проверяемый символ.
     * @return true, если содержит.
     */
    public boolean contains(int n) {
        int i = getIndex(n, data);
        if (i == data.length) return false;
        // getIndex gives the first interval whose upper end is at least n. n is a member only when
        // it is not below that interval's lower end; otherwise it sits in the gap before it.
        if (n < data[i][0]) return false;
        return true;
    }

    /**
     * Возвращает true, если данное множество содержит весь интервал целых чисел
     * определенный [nFrom, nTo] включительно. complexity log-n
     *
     * @param nFrom нижняя граница интервала значений, включая это значение.
     * @param nTo   верхняя граница интервала значений, включая это значение.
     * @return true, если содержит весь интервал.
     */
    public boolean containsRange(int nFrom, int nTo) {
        return containsRange(new int[]{nFrom, nTo});
    }

    /**
     * Возвращает true, если данное множество содержит весь интервал целых чисел
     * определенный [ n[0], n[1]] включительно. complexity log-n
     *
     * @param n array of {nFrom, nTo}
     * @return true, если содержит весь интервал.
     */
    public boolean containsRange(int[] n) {
        if (n[0] < MIN_VALUE || n[1] > MAX_VALUE || n[0] > n[1])
            throw new IllegalArgumentException("(n[0] < MIN_VALUE || n[1] > MAX_VALUE || n[0] > n[1])");
        int i = getIndex(n[0], data);
        int j = getIndex(n[1], data);
        // i < j means the two ends fall in different intervals or gaps, so some value between them
        // is missing. With i == j the search already puts n[1] at or below data[i][1], so only the
        // lower end needs checking.
        if (i < j) return false;
        if (i == data.length) return false;
        if (n[0] < data[i][0]) return false;
        return true;
    }

    /**
     * Возвращает true, если и только если данный IntSet содержит все элементы
     * заданного IntSet.<br>
     * complexity log-n + n
     *
     * @param m множество для проверки.
     * @return true, если содержит.
     */
    public boolean containsAll(IntSet m) {
        //complexity log-n + n
        int[][] supersetData = m.data;
        // m is a subset exactly when this ∩ m equals m interval by interval. Both are in merged
        // form, so comparing the arrays is enough.
        int[][] abData = and(new int[][][]{data, supersetData});
        if (supersetData.length != abData.length) return false;
        for (int i = 0; i < supersetData.length; i++) {
            if (supersetData[i][0] != abData[i][0]) return false;
            if (supersetData[i][1] != abData[i][1]) return false;
        }
        return true;
    }

    /**
     * Возвращает индекс первого интервала j в intervalSet,
     * для которого value <= intervalSet[j][1],<br>
     * или j = intervalSet.length, если такого интервала нет.
     * Поиск двоичный.
     *
     * @param value       значение, которое тестируется.
     * @param intervalSet множество интервалов, например data.
     * @return нужный индекс.
     */
    private static int getIndex(int value, int[][] intervalSet) {
        // With no intervals the answer is 0, which callers read as past the end.
        if (intervalSet.length == 0) return 0;
        int i = 0;
        int j = intervalSet.length - 1;
        do {
            // The answer always lies in [i, j+1]. Each step halves that span until one interval is
            // left.
            int h = (i + j) / 2;
            if (value <= intervalSet[h][1]) {
                //value -> [0,h]
                if (h == i) return h;
                j = h;
            } else {
                //value -> [h+1,length]
                if (h == j)
                    return h + 1;
                else
                    i = h + 1;
            }
        } while (true);
    }

    /**
     * Добавляет определенный n к IntSet, только если он не присутствует еще.
     * complexity n
     *
     * @param n символ для добавления к множеству.
     */
    public void add(int n) {
        addRange(new int[]{n, n});
    }

    /**
     * Добавляет интервал значений, включающий заданный [nFrom, nTo] к IntSet
     * только если его нет.<br>
     * complexity n.
     *
     * @param nFrom нижняя граница добавляемого интервала, включая в нем это значение.
     * @param nTo   верхняя граница добавляемого интервала, включая в нем это значение.
     */
    public void addRange(int nFrom, int nTo) {
        addRange(new int[]{nFrom, nTo});
    }

    /**
     * Добавляет интервал значений, включающий заданный к IntSet
     * только если его нет.<br>
     * complexity n.
     *
     * @param n array of {nFrom, nTo}
     */
    public void addRange(int[] n) {
        if (n[0] < MIN_VALUE || n[1] > MAX_VALUE || n[0] > n[1])
            throw new IllegalArgumentException("(n[0] < MIN_VALUE || n[1] > MAX_VALUE || n[0] > n[1])");

        // or() builds a new merged array instead of editing data in place. The hash is reset
        // because the contents changed.
        data = or(new int[][][]{data, new int[][]{n}}, false);
        hashCode = Integer.MIN_VALUE;
    }

    /**
     * Добавляет все элементы из заданного IntSet в данный IntSet и
     * удаляет дублирующиеся элементы. complexity n
     *
     * @param m Множество, добавляемое к данному.
     */
    public void addAll(IntSet m) {
        data = or(new int[][][]{data, m.data}, false);
        hashCode = Integer.MIN_VALUE;
    }

    /**
     * Удаляет определенный элемент, если он присутствует. complexity = n
     *
     * @param n определенный символ, если он существует, удаляется.
     */
    public void remove(int n) {
        removeRange(new int[]{n, n});
    }

    /**
     * Удаляет все элементы из определенного диапазона [nFrom, nTo] если они присутствуют.<br>
     * complexity n.
     *
     * @param nFrom нижняя граница удаляемого интервала, включая это значение.
     * @param nTo   верхняя граница удаляемого интервала, включая это значение.
     */
    public void removeRange(int nFrom, int nTo) {
        removeRange(new int[]{nFrom, nTo});
    }

    /**
     * Удаляет все элементы из определенного диапазона [n[0], n[1]] если они присутствуют.<br>
     * complexity n.
     *
     * @param n array of {nFrom, nTo}
     */
    public void removeRange(int[] n) {
        if (n[0] < MIN_VALUE || n[1] > MAX_VALUE || n[0] > n[1])
            throw new IllegalArgumentException("(n[0] < MIN_VALUE || n[1] > MAX_VALUE || n[0] > n[1])");
        //complexity n
        int[][] removed = complement(new int[][]{n});
        data = and(new int[][][]{data, removed});
        hashCode = Integer.MIN_VALUE;
    }

    /**
     * Удаляет из данного IntSet все его элементы, которые содержатся в определенном
     * IntSet, если они присутствуют.<br>
     * complexity n.
     *
     * @param m Множество, которое включает удаляемые символы.
     */
    public void removeAll(IntSet m) {
        int[][] removed = complement(m.data);
        data = and(new int[][][]{data, removed});
        hashCode = Integer.MIN_VALUE;
    }

    /**
     * Заменяет данный IntSet его дополнением до сигма множества.<br>
     * complexity n
     */
    public void complement() {
        data = complement(data);
        hashCode = Integer.MIN_VALUE;
    }

    /**
     * Внутренняя обработка для complement(), complement(m),
     * removeAll(m), removeRange(n)
     */
    private static int[][] complement(int[][] m) {
        int[][] mComp = null;
        if (m.length == 0) {
            mComp = new int[1][];
            mComp[0] = new int[]{MIN_VALUE, MAX_VALUE};
            return mComp;
        }
        // One gap before each interval plus one after the last, minus the gaps that would fall
        // outside [MIN_VALUE, MAX_VALUE]. Example: {{10,20},{30,40}} becomes
        // {{0,9},{21,29},{41,65535}}.
        mComp = new int[m.length + 1 - ((m[0][0] == MIN_VALUE) ? 1 : 0) - ((m[m.length - 1][1] == MAX_VALUE) ? 1 : 0)][];
        int offset = 0;
        if (m[0][0] != MIN_VALUE) {
            mComp[0] = new int[]{MIN_VALUE, m[0][0] - 1};
            offset = 1;
        }
        // Interior gaps are non-empty only because intervals never touch. Touching intervals would
        // yield a reversed interval here.
        for (int i = 0; i < m.length - 1; i++, offset++)
            mComp[offset] = new int[]{m[i][1] + 1, m[i + 1][0] - 1};
        if (m[m.length - 1][1] != MAX_VALUE)
            mComp[mComp.length - 1] = new int[]{m[m.length - 1][1] + 1, MAX_VALUE};
        return mComp;
    }

    /**
     * Удаляет из данного IntSet все его элементы, которые не содержатся в определенном IntSet.<br>
     * complexity n.
     *
     * @param m Задайте набор элементов, который нужно сохранить.
     */
    public void retainAll(IntSet m) {
        data = and(new int[][][]{data, m.data});
        hashCode = Integer.MIN_VALUE;
    }

    /**
     * Создает новый IntSet, являющийся дополнением заданного до сигма множества.<br>
     * complexity n
     */
    public static IntSet complement(IntSet m) {
        return new IntSet(complement(m.data));
    }

    /**
     * Создает новый IntSet, являющийся пересечением всех заданных множеств.
     *
     * @param m Массив IntSet для обработки.
     * @return пересечение всех IntSet.
     */
    public static IntSet and(IntSet[] m) {
        int[][][] allData = new int[m.length][][];
        for (int i = 0; i < m.length; i++)
            allData[i] = m[i].data;
        return new IntSet(and(allData));
    }

    /**
     * Создает новый IntSet, являющийся объединением всех заданных множеств.
     *
     * @param m Множества, которые нужно объединить.
     * @return объединение всех IntSet.
     */
    public static IntSet or(IntSet[] m) {
        int[][][] allData = new int[m.length][][];
        for (int i = 0; i < m.length; i++)
            allData[i] = m[i].data;
        return new IntSet(or(allData, false));
    }

    /**
     * Создает новый IntSet из элементов, которые содержатся
     * в нечетном числе заданных множеств.
     *
     * @param m Набор
     * @return симметрическая разность всех IntSet.
     */
    public static IntSet xor(IntSet[] m) {
        int[][][] allData = new int[m.length][][];
        for (int i = 0; i < m.length; i++)
            allData[i] = m[i].data;
        return new IntSet(or(allData, true));
    }

    /**
     * Внутренний class-метод для and(a).
     *
     * @param item множества
     * @return пересечение множеств.
     */
    private static int[][] and(int[][][] item) {
        int[][][] divided = divide(item);
        int[][] dividedComponent = divided[0];
        int[][] dividedMask = divided[1];
        ArrayList<int[]> a = new ArrayList();
        for (int i = 0; i < dividedComponent.length; i++)
            if (dividedMask[i].length == item.length) a.add(dividedComponent[i]);
        return a.toArray(new int[0][]);
    }

    /**
     * Внутренний class-метод для or(a) и xor(a).
     *
     * @param item Множества.
     * @return объединение множеств.
     */
    private static int[][] or(int[][][] item, boolean isXor) {
        int[][][] divided = divide(item);
        int[][] dividedComponent = divided[0];
        int[][] dividedMask = divided[1];
        ArrayList<int[]> a = new ArrayList();
        int[] c = null;
        for (int i = 0; i < dividedComponent.length; i++) {
            // For xor, a piece survives only when an odd number of sets cover it.
            if (isXor && (dividedMask[i].length % 2 == 0)) continue;
            if (c == null) {
                c = dividedComponent[i];
            } else {
                // Touching pieces are joined so the result keeps merged intervals. equals() and
                // hashCode() compare intervals one by one and depend on this form. Writing c[1]
                // changes only the fresh piece array built by nextRange, never an input set.
                if (c[1] + 1 == dividedComponent[i][0])
                    c[1] = dividedComponent[i][1];
                else {
                    a.add(c);
                    c = dividedComponent[i];
                }
            }
        }
        if (c != null) a.add(c);
        return a.toArray(new int[0][]);
    }

    /**
     * Разделяет множества на основные интервалы значений,
     * где каждое значение содержится как минимум в одном из множеств.
     * Для каждого интервала определена маска (то есть список индексов множеств,
     * которые содержат этот интервал)
     *
     * @param item массив массивов {int[][]}.
     * @return разделенный массив интервалов и масок.
     */
    private static int[][][] divide(int[][][] item) {
        // Pieces come out ascending and disjoint. Each piece carries the ascending list of sets
        // that contain all of it. Values that are in no set produce no piece.
        int s = item.length;
        if (s == 0) return new int[0][][];
        int[] offsets = new int[s];
        int[] value = new int[s];
        for (int i = 0; i < s; i++) {
            offsets[i] = 0;
            // An empty set starts at the sentinel, so it never takes part in the sweep.
            if (item[i].length == 0) value[i] = 0x10000;
            else value[i] = item[i][0][0];
        }
        ArrayList<int[]> a = new ArrayList();
        ArrayList<int[]> b = new ArrayList();
        do {
            int[][] abd = nextRange(item, offsets, value);
            if (abd == null) break;
            a.add(abd[0]);
            b.add(abd[1]);
        } while (true);
        return new int[][][]{a.toArray(new int[0][]), b.toArray(new int[0][])};
    }

    /**
     * Выделяет следующий основной интервал и его маску, продвигая
     * текущие позиции offsets и value.
     *
     * @return {{min, max}, маска} или null, если интервалов больше нет.
     */
    private static int[][] nextRange(int[][][] item, int[] offsets, int[] value) {
        // Sweep step. value[i] is the lowest point of set i not yet covered, or 0x10000 once set i
        // is used up. Example with A={{0,5}} and B={{3,9}}: successive calls give {0,2} with mask
        // {0}, then {3,5} with mask {0,1}, then {6,9} with mask {1}, then null.
        boolean[] mask = new boolean[item.length];
        int min = value[getMinIndex(value)];
        // 0x10000 is one above MAX_VALUE, so it is the minimum only when every set is used up.
        if (min == 0x10000) return null;
        // Отмечаем все множества, текущее значение которых равно минимальному.
        int maskSize = 0;
        // A marked set can reach no farther than the end of its current interval. An unmarked set
        // is represented by the start of its next interval, which is always above min.
        int[] nextValue = new int[value.length];
        for (int i = 0; i < item.length; i++) {
            if (value[i] == min) {
                mask[i] = true;
                nextValue[i] = item[i][offsets[i]][1];
                maskSize++;
            } else {
                mask[i] = false;
                nextValue[i] = value[i];
            }
        }

        // Если ближайшая граница - начало интервала неотмеченного множества,
        int max = nextValue[getMinIndex(nextValue)];
        // If the nearest bound is the start of an unmarked set, max-1 is still at least min, so
        // the piece is never empty.
        for (int i = 0; i < item.length; i++)
            if (nextValue[i] == max && !mask[i]) {
                //то интервал заканчивается левее этого значения.
                max--;
                break;
            }
        for (int i = 0; i < item.length; i++)
            if (mask[i]) {
                if (max < item[i][offsets[i]][1]) {
                    // The piece stopped inside this interval, so the set resumes right after max.
                    value[i] = max + 1;
                } else {
                    // Переход к следующему интервалу
                    offsets[i]++;
                    // Проверка на конец массива
                    if (offsets[i] < item[i].length)
                        value[i] = item[i][offsets[i]][0];
                    else {
                        // Конец массива
                        value[i] = 0x10000;
                    }
                }
            }
        // The mask lists set indices in ascending order, which compare() and branches() rely on
        // when grouping.
        int[] maskArray = new int[maskSize];
        int it = 0;
        for (int i = 0; i < item.length; i++)
            if (mask[i])
                maskArray[it++] = i;
        return new int[][]{{min, max}, maskArray};
    }

    /**
     * Возвращает индекс минимального элемента
     *
     * @param a массив чисел.
     * @return индекс минимального элемента.
     */
    private static int getMinIndex(int[] a) {
        // Ties go to the lowest index. The array must not be empty.
        int min = 0;
        for (int i = 1; i < a.length; i++)
            if (a[i] < a[min]) min = i;
        return min;
    }

    /**
     * Производит разветвление на независимые множества и указывает их ссылки.
     *
     * @param item массив множеств.
     * @return HashMap с ключом = уникальный IntSet и значением = индексы множеств,
     * которые его содержат.
     */
    public static HashMap<IntSet, int[]> branches(IntSet[] item) {
        int[][][] allData = new int[item.length][][];
        for (int i = 0; i < item.length; i++)
            allData[i] = item[i].data;
        int[][][][] branches = branches(allData);
        HashMap<IntSet, int[]> a = new HashMap();
        for (int[][][] component : branches) {
            int[][] data = component[0];
            // Each branch carries one mask: the indices of the input sets that contain it.
            int[] link = component[1][0];
            a.put(new IntSet(data), link);
        }
        return a;
    }

    /**
     * @param item массив массивов.
     * @return массив разветвлений {int[][], {int[]}}, где int[][] это интервалы
     * разветвления, а int[] это индексы множеств, которые их содержат.
     */
    private static int[][][][] branches(int[][][] item) {
        if (item.length == 0) return new int[0][][][];
        int[][][] a = divide(item);
        int[][] dA = a[0];
        int[][] dB = a[1];
        // Пузырьковая сортировка интервалов по маскам
        for (int i = dB.length - 1; i > 0; i--) {
            boolean sorted = true;
            for (int j = 0; j < i; j++)
                if (compare(dB[j], dB[j + 1]) > 0) {
                    int[] f = dB[j];
                    dB[j] = dB[j + 1];
                    dB[j + 1] = f;
                    f = dA[j];
                    dA[j] = dA[j + 1];
                    dA[j + 1] = f;
                    sorted = false;
                }
            if (sorted) break;
        }
        ArrayList<int[][][]> b = new ArrayList();
        // Each run of equal masks holds every value covered by exactly that combination of sets.
        // Example: masks {0}, {0,1} and {1} give three separate branches.
        for (int i = 0, j = 0; i < dB.length; i = j) {
            j++;
            while (j < dB.length && compare(dB[i], dB[j]) == 0) j++;
            int[][] component = new int[j - i][];
            for (int k = i; k < j; k++)
                component[k - i] = dA[k];
            int[] link = dB[i];
            b.add(new int[][][]{component, new int[][]{link}});
        }
        return b.toArray(new int[0][][][]);
    }

    /**
     * Возвращает 1, если a > b, 0 если равны, или -1, если a < b.
     *
     * @param a массив 1.
     * @param b массив 2.
     * @return сравнительное значение двух массивов.
     */
    static int compare(int[] a, int[] b) {
        // Comparison is lexicographic. When one array is a prefix of the other, the shorter one is
        // smaller.
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] < b[i]) return -1;
            if (a[i] > b[i]) return 1;
        }
        if (a.length < b.length) return -1;
        if (a.length > b.length) return 1;
        return 0;
    }
}
