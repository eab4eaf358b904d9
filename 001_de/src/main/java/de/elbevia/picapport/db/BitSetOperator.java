/*
 * Combines two bit sets with AND, OR or AND-NOT by changing the first set in place and returning
 * it. It also logs a message tagged with the operator's name. An instance holds one set and one
 * operator, so repeated calls fold more sets into that same object.
 */
package de.elbevia.picapport.db;

import java.util.BitSet;

import net.brarara.util.GenLog;

public class BitSetOperator {

    private BitSet bs;
    private Operator operator;

    public BitSetOperator(BitSet bs, Operator operator) {
        this.bs = bs;
        this.operator = operator;
    }

    public BitSet operateOn(BitSet bs2) {
        return operateOn(bs, bs2, operator);
    }

    /** bs1=bs1 Operator bs2 
     * @param bs1 first Bitset
     * @param bs2  second Bitset 
     * @return resulting Bitset
     */
    public static BitSet operateOn(BitSet bs1, BitSet bs2,
            Operator operator) {

        // If either set is null, no combining happens and the other set decides the result below.
        if (bs1 != null && bs2 != null) {

            switch (operator) {
                case AND:
                    bs1.and(bs2);
                    break;
                case OR:
                    bs1.or(bs2);
                    break;
                case NOT:
                    // NOT keeps only the bits of bs1 that are clear in bs2.
                    bs1.andNot(bs2);
                    break;

            }
        }

        //Wenn 1 != null == Ergebnis
        if (bs1 != null) {
            return bs1;
        } else {
            //Wenn NOT and BS1 == null
            if (operator == Operator.NOT) {
                // With no first set, NOT returns bs2 complemented in place up to its length, e.g.
                // bits {1,3} (length 4) become {0,2}.
                bs2.flip(0, bs2.length());
            }
        }
        //Wenn Bs1 == null nur Bs2
        return bs2;
    }

    public int getSize() {
        // Allocated capacity in bits, not the number of set bits.
        return bs.size();
    }

    public static void log(Operator operator, String text, Object... args) {
        String sLogArgs = "";
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                sLogArgs += " " + args[i];
            }
        }
        GenLog.dumpMessage((operator == Operator.AND ? " AND "
                : (operator == Operator.OR ? " OR " : " NOT "))
                + text + sLogArgs);
    }

    public static enum Operator {

        AND, OR, NOT
    }
}
