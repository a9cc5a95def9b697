import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource pack from its readable source: Pack.ifo and the rNNN.pak chunks that
 * PackFile reads. Usage: java PackBuilder.java SOURCE_DIR OUTPUT_DIR
 *
 * Each source file holds entries, each opened by a line "@INDEX KIND ARGS" and followed by the
 * lines of its body; # starts a comment outside quotes. Kinds:
 *   image WxH COLOUR...      a PNG cut into equal upright strips, one flat colour each
 *   records                  one quoted string a line (GameCanvas.readRecordInto)
 *   page                     one quoted line of text a line, with {field PAD WIDTH ALIGN} and
 *                            {image K X Y} inside (ScrollText)
 *   menu                     eight numbers a line, one line a menu record (Menu.loadMenu)
 *   map COLUMNSxROWS BITS    one row of tile numbers a line (GameScreens.loadLayer)
 *   data                     lines of "b N..." bytes and "s N..." little-endian shorts
 * Every payload but an image starts with its own length, as its reader expects. Indices that no
 * entry names are left empty.
 */
public class PackBuilder {
	static final int CHUNK_LIMIT = 30000;	// A chunk's bytes stay under 32768 (PackFile.loadChunk)

	public static void main(String[] args) throws IOException {
		TreeMap<Integer, byte[]> entries = new TreeMap<>();
		File[] sources = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
		Arrays.sort(sources);
		for (File source : sources)
			parse(Files.readAllLines(source.toPath(), StandardCharsets.UTF_8), entries, source.getName());

		File out = new File(args[1]);
		out.mkdirs();
		List<Integer> chunkSizes = new ArrayList<>();
		int count = entries.lastKey() + 1;
		for (int first = 0; first < count; ) {
			int n = 0, size = 1;
			while (first + n < count && n < 127) {
				byte[] e = entries.getOrDefault(first + n, new byte[0]);
				if (n > 0 && size + 7 + e.length > CHUNK_LIMIT)
					break;
				size += 7 + e.length;
				n++;
			}
			writeChunk(new File(out, String.format("r%03d.pak", first)), entries, first, n);
			chunkSizes.add(n);
			first += n;
		}
		DataOutputStream ifo = new DataOutputStream(Files.newOutputStream(new File(out, "Pack.ifo").toPath()));
		ifo.writeShort(chunkSizes.size());
		ifo.writeShort(count);
		for (int n : chunkSizes)
			ifo.writeByte(n);
		ifo.close();
	}

	// A count byte, one big-endian offset a entry, then each entry: int length (payload + 1), one
	// skipped byte, the payload.
	static void writeChunk(File file, TreeMap<Integer, byte[]> entries, int first, int n) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream table = new DataOutputStream(Files.newOutputStream(file.toPath()));
		table.writeByte(n);
		DataOutputStream b = new DataOutputStream(body);
		for (int i = 0; i < n; i++) {
			byte[] e = entries.getOrDefault(first + i, new byte[0]);
			table.writeShort(body.size());
			b.writeInt(e.length + 1);
			b.writeByte(0);
			b.write(e);
		}
		body.writeTo(table);
		table.close();
	}

	static void parse(List<String> lines, TreeMap<Integer, byte[]> entries, String name) throws IOException {
		for (int i = 0; i < lines.size(); ) {
			List<String> head = tokens(lines.get(i++));
			if (head.isEmpty())
				continue;
			if (!head.get(0).startsWith("@"))
				throw new IOException(name + ":" + i + ": entry expected");
			int index = Integer.parseInt(head.get(0).substring(1));
			List<List<String>> body = new ArrayList<>();
			for (; i < lines.size() && !lines.get(i).trim().startsWith("@"); i++)
				if (!tokens(lines.get(i)).isEmpty())
					body.add(tokens(lines.get(i)));
			if (entries.containsKey(index))
				throw new IOException(name + ": entry " + index + " given twice");
			entries.put(index, build(head, body));
		}
	}

	static byte[] build(List<String> head, List<List<String>> body) throws IOException {
		String kind = head.get(1);
		if (kind.equals("image"))
			return image(head);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		switch (kind) {
		case "records":
			payload.write(body.size());
			for (List<String> line : body)
				payload.write(latin1(line.get(0)).length);
			for (List<String> line : body)
				payload.write(latin1(line.get(0)));
			break;
		case "page":
			page(body, payload);
			break;
		case "menu":
			payload.write(body.size());
			for (List<String> line : body)
				for (String v : line)
					payload.write(Integer.parseInt(v));
			break;
		case "map":
			String[] size = head.get(2).split("x");
			int bits = Integer.parseInt(head.get(3));
			payload.write(Integer.parseInt(size[0]));
			payload.write(Integer.parseInt(size[1]));
			payload.write(bits);
			int acc = 0, held = 0;
			for (List<String> row : body)
				for (String v : row) {
					acc = acc << bits | Integer.parseInt(v);
					held += bits;
					for (; held >= 8; held -= 8)
						payload.write(acc >> held - 8);
				}
			if (held > 0)
				payload.write(acc << 8 - held);
			break;
		case "data":
			for (List<String> line : body)
				for (String v : line.subList(1, line.size())) {
					int value = Integer.decode(v);
					payload.write(value);
					if (line.get(0).equals("s"))
						payload.write(value >> 8);
				}
			break;
		default:
			throw new IOException("unknown entry kind " + kind);
		}
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		new DataOutputStream(whole).writeInt(payload.size());
		payload.writeTo(whole);
		return whole.toByteArray();
	}

	// Line count, 2-byte text length, inline image count, then the text with 13 after each line;
	// 0xFF 'I' and four bytes place an inline image, 0xFF PAD WIDTH ALIGN an aligned field.
	static void page(List<List<String>> body, ByteArrayOutputStream payload) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int length = 0, inlines = 0;
		for (List<String> line : body) {
			String s = line.get(0);
			for (int c = 0; c < s.length(); c++) {
				if (s.charAt(c) != '{') {
					text.write(s.charAt(c));
					length++;
					continue;
				}
				int end = s.indexOf('}', c);
				String[] code = s.substring(c + 1, end).split(" ");
				c = end;
				text.write(0xff);
				if (code[0].equals("image")) {
					int cd = Integer.parseInt(code[1]) << 24 | Integer.parseInt(code[2]) << 14 | Integer.parseInt(code[3]) << 4;
					text.write('I');
					text.write(cd >> 24);
					text.write(cd >> 16);
					text.write(cd >> 8);
					text.write(cd);
					inlines++;
				} else {
					int width = Integer.parseInt(code[2]);
					text.write(code[1].charAt(0));
					text.write(width);
					text.write(code[3].charAt(0));
					length += width;
				}
			}
			text.write(13);
		}
		payload.write(body.size());
		payload.write(length >> 8);
		payload.write(length);
		payload.write(inlines);
		payload.write(text.toByteArray(), 0, text.size());
	}

	static byte[] image(List<String> head) throws IOException {
		String[] size = head.get(2).split("x");
		int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
		List<String> colours = head.subList(3, head.size());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int strip = w / colours.size();
		for (int x = 0; x < w; x++) {
			int rgb = Integer.parseInt(colours.get(Math.min(x / strip, colours.size() - 1)).substring(1), 16);
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	// Splits a line into words and quoted strings, up to a # outside quotes.
	static List<String> tokens(String line) {
		List<String> out = new ArrayList<>();
		for (int c = 0; c < line.length(); c++) {
			char ch = line.charAt(c);
			if (ch == '#' && (c + 1 == line.length() || !Character.isLetterOrDigit(line.charAt(c + 1))))
				break;
			if (ch == '"') {
				int end = line.indexOf('"', c + 1);
				out.add(line.substring(c + 1, end));
				c = end;
			} else if (!Character.isWhitespace(ch)) {
				int end = c;
				while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
					end++;
				out.add(line.substring(c, end));
				c = end;
			}
		}
		return out;
	}
}
