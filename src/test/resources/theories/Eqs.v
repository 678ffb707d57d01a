Require Import Arith.

Lemma plus_zero_eq : forall n m : nat, m = n + 0 -> m = n.
Proof.
intros n m H.
rewrite <- plus_n_O in H.
exact H.
Qed.

Lemma two_le_three : 2 <= 3.
Proof.
apply le_S.
apply le_n.
Qed.
