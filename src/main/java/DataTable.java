/**
 * The comma-separated table of actor names, assets and stats.
 */
public final class DataTable {
  String[][] cells;

  public DataTable(String path) {
    String[] lines = GameScreen.loadStringArray(path);
    cells = new String[lines.length][];
    for (int i = 0; i < lines.length; i++) {
      cells[i] = GameScreen.splitString(lines[i], 9999, ',');
    }
  }

  public int getInt(int row, int col) {
    return Integer.parseInt(cells[row][col].trim());
  }
}
