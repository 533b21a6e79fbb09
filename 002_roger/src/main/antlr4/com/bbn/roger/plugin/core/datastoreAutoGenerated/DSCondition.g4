// DSQL, the datastore query language: a condition in prefix form, e.g.
//   AND(GREATER_THAN(priority, 4), OR(EQUALS(datatype, "jpg"), EQUALS(datatype, "png")))
// The translators (SQLTranslater, SQLTranslaterForSpecificDBScheme, MongoDBTranslater) walk the
// tree by child index: an operator rule wraps a token rule wrapping the keyword, a compare
// condition has its operands at 2 and 4, a logic condition at 2, 4, 6, ...
grammar DSCondition;

@parser::members {
	// A malformed condition ends the parse with the RecognitionException that the translators
	// catch, instead of being reported and repaired.
	{
		setErrorHandler(new DefaultErrorStrategy() {
			@Override
			public void reportError(Parser recognizer, RecognitionException e) {
			}

			@Override
			public void recover(Parser recognizer, RecognitionException e) {
				throw e;
			}

			@Override
			public Token recoverInline(Parser recognizer) throws RecognitionException {
				throw new InputMismatchException(recognizer);
			}

			@Override
			public void sync(Parser recognizer) {
			}
		});
	}
}

// constants and variables
attribute : ID | STRING | NUMBER | NULL ;

plus : PLUS ;
minus : MINUS ;
multiply : MULTIPLY ;
divide : DIVIDE ;
cal_binary_op : plus | minus | multiply | divide ;

function_name : ID ;

term : attribute
     | function_name '(' term ')'
     | cal_binary_op '(' term ',' term ')'
     ;

greater_than : GREATER_THAN ;
less_than : LESS_THAN ;
equals : EQUALS ;
greater_than_or_equal_to : GREATER_THAN_OR_EQUAL_TO ;
less_than_or_equal_to : LESS_THAN_OR_EQUAL_TO ;
compare_op : greater_than | less_than | equals | greater_than_or_equal_to | less_than_or_equal_to ;

and : AND ;
or : OR ;
not : NOT ;
logic_op : and | or ;
logic_unary_op : not ;

condition : compare_op '(' term ',' term ')'
          | logic_op '(' condition (',' condition)* ')'
          | logic_unary_op '(' condition ')'
          ;

AND : 'AND' ;
OR : 'OR' ;
NOT : 'NOT' ;
PLUS : 'PLUS' ;
MINUS : 'MINUS' ;
MULTIPLY : 'MULTIPLY' ;
DIVIDE : 'DIVIDE' ;
GREATER_THAN_OR_EQUAL_TO : 'GREATER_THAN_OR_EQUAL_TO' ;
LESS_THAN_OR_EQUAL_TO : 'LESS_THAN_OR_EQUAL_TO' ;
GREATER_THAN : 'GREATER_THAN' ;
LESS_THAN : 'LESS_THAN' ;
EQUALS : 'EQUALS' ;
NULL : 'NULL' ;

STRING : '"' ~'"'* '"' ;
NUMBER : '-'? [0-9]+ ('.' [0-9]+)? ;
ID : [A-Za-z_] [A-Za-z_0-9.]* ;
WS : [ \t\r\n]+ -> skip ;
