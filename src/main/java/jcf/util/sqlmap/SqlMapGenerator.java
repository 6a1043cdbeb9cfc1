package jcf.util.sqlmap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.ui.velocity.VelocityEngineUtils;

/**
 * SqlMap XML 파일을 자동으로 생성하는 유틸리티 메인 클래스. 
 * 
 * <br/>
 * 
 * 현재 데이터베이스가 오라클로 한정됨.
 * 
 */
public class SqlMapGenerator {
	
	private VelocityEngine velocityEngine;
	private SimpleJdbcTemplate jdbcTemplate;
	
	private static final String PK_COL         = "PK";        // PK컬럼 명칭
	private static final String NAME_COL       = "COL_NM";    // 컬럼 명칭
	private static final String TABLE_COMMENT_COL   = "TCMT";  // 테이블 코멘트
	
	private static final String LF = "\n";
	
	
	/**
	 * Velocity 엔진 객체를 셋팅한다.
	 * @param velocityEngine Velocity 엔진 객체
	 */
	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}
	
	
	/**
	 * DataSource를 셋팅한다.
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}
	
	
	/**
	 * 로깅 모드를 OFF 시킨다.
	 */
	private static void initLog() {
		@SuppressWarnings({ "unchecked", "deprecation" })
		Enumeration<Logger> enumLoggers = Logger.getRootLogger().getLoggerRepository().getCurrentLoggers();
		// The level is set on the root logger and on each existing logger, so the generated XML on
		// stdout is not mixed with log output.
		Logger.getRootLogger().setLevel(Level.OFF);
        while (enumLoggers.hasMoreElements()) {
            Logger logger =  enumLoggers.nextElement();
            logger.setLevel(Level.OFF);
        }
	}
	
	
	/**
	 * 메인 메소드
	 * @param args
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("table name required.");
		} else {
			initLog();
			SqlMapGenerator generator = new SqlMapGenerator();
			generator.run(args[0], System.out);
		}
	}
	
	
	/**
	 * 메인 수행 메소드
	 * 
	 * @param tableName
	 * @param out
	 */
	private void run(String tableName, OutputStream out) {
		// Spring XML 설정 파일을 로딩한다.
		ApplicationContext ctx = new ClassPathXmlApplicationContext("SqlMapGenerator-context.xml", SqlMapGenerator.class);
		AutowireCapableBeanFactory beanFactory = ctx.getAutowireCapableBeanFactory();
		
		// 자동 Autowiring (by type, with dependency check)
		beanFactory.autowireBeanProperties(this, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, true);
		
		this.generate(tableName, out);
	}
	
	
	/**
	 * SqlMap XML 파일을 생성한다.
	 * 
	 * @param table 테이블 명칭 
	 * @param out 결과를 출력할 스트림 객체
	 */
	public void generate(String table, OutputStream out) {
		String tableNameUpperCase = table.toUpperCase();
		Writer writer = new OutputStreamWriter(out);
		
		List<Map<String, Object>> list = this.queryForList(tableNameUpperCase);
		
		// An empty result means no such table or no commented columns; the message goes to stderr
		// and nothing is written to out.
		if (list.size() == 0) {
			System.err.println("해당 테이블을 찾지 못했습니다.");
			return;
		}
		
		// 테이블에 PK가 없을 경우, ID 컬럼을 PK로 간주한다.
		if (!hasPrimaryKeyInList(list)) {
			for (Map<String, Object> column : list) {
				if ("ID".equals(column.get(NAME_COL))) {
					column.put(PK_COL, "ID");
				}
			}
		}
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("TABLENAME", tableNameUpperCase);
		model.put("COLUMNS", list);
		// The "#" character is passed as data so the template can print it.
		model.put("SHARP", "#");
		
		// This always holds, since an empty list returned above. Every row repeats the table
		// comment, so the first row is enough.
		if (list.size() > 0) {
			model.put("TABLE_COMMENT", list.get(0).get(TABLE_COMMENT_COL));
		}
		
		VelocityEngineUtils.mergeTemplate(this.velocityEngine, "sqlMapTemplate.vm", model, writer);
		
		try {
			// Closing the writer flushes the merged output and also closes the underlying stream,
			// so System.out is closed after one call.
			writer.close();
		} catch (IOException e) {
			throw new VelocityException(e.toString());
		}
	}
	
	
	/**
	 * 테이블 메타 정보(컬럼 정보)를 가져온다.
	 * 
	 * @param table
	 * @return
	 */
	private List<Map<String, Object>> queryForList(String table) {
		String sql = 
			"SELECT " + LF + 
			"\tCOL.TABLE_NAME as TNAME,"     + LF +
			"\tTCOM.COMMENTS as " + TABLE_COMMENT_COL     + ","  + LF +
			"\tCOL.COLUMN_NAME as " + NAME_COL + ",   " + LF + 
			"\tCCOM.COMMENTS as COL_CMT,"    + LF +
			"\tPKCOL.COLUMN_NAME AS " + PK_COL + LF +
			"FROM " + LF + 
			"\tUSER_TAB_COLUMNS COL," + LF +
			"\tUSER_TAB_COMMENTS TCOM," + LF +
			"\tUSER_COL_COMMENTS CCOM," + LF +
			// Primary Key 추출 쿼리
			"\t( SELECT  AA.TABLE_NAME, AA.COLUMN_NAME" + LF +
			"\t  FROM   USER_IND_COLUMNS AA, USER_CONSTRAINTS BB" + LF +
			"\t  WHERE   BB.CONSTRAINT_TYPE = 'P'" + LF +
			"\t  AND AA.TABLE_NAME = BB.TABLE_NAME" + LF +
			"\t  AND AA.INDEX_NAME = BB.CONSTRAINT_NAME" + LF +
			"\t) PKCOL" + LF +
			"WHERE " + LF +
			"\tCOL.TABLE_NAME  = TCOM.TABLE_NAME " + LF +
			"\tAND COL.TABLE_NAME  = CCOM.TABLE_NAME " + LF +
			"\tAND COL.COLUMN_NAME = CCOM.COLUMN_NAME" + LF +
			"\tAND COL.TABLE_NAME  = ?" + LF +
			"\tAND COL.COLUMN_NAME = PKCOL.COLUMN_NAME(+)" + LF +
			"\tAND COL.TABLE_NAME  = PKCOL.TABLE_NAME(+)" + LF +
			"ORDER BY COL.COLUMN_ID";
		
		// The table name is bound as a parameter and compared to Oracle's data dictionary, which
		// stores unquoted names in upper case; generate() upper-cases it first so lowercase input
		// still matches.
		return this.jdbcTemplate.queryForList(sql, new Object[] { table });
	}
	
	
	/**
	 * PK 컬럼이 있는지 체크한다.
	 * 
	 * @param list
	 * @return
	 */
	private boolean hasPrimaryKeyInList(List<Map<String, Object>> list) {
		for (Map<String, Object> column : list) {
			if (column.get(PK_COL) != null) {
				return true;
			}
		}
		
		return false;
	}

}
